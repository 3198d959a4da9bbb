package com.talronex.tvlauncher.screens

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talronex.tvlauncher.R
import kotlinx.coroutines.launch

// --- Permissions & system helpers -------------------------------------------------

private fun Context.addOrConnect(ssid: String): Boolean {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val spec = WifiNetworkSpecifier.Builder().setSsid(ssid).build()
            val req = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(spec)
                .build()
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .requestNetwork(req, object : ConnectivityManager.NetworkCallback() {})
            // true only means the request was filed with ConnectivityManager; the connection
            // itself is made later by the system.
            true
        } else {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val config = android.net.wifi.WifiConfiguration().apply {
                // WifiConfiguration expects an ASCII SSID wrapped in double quotes, so "Home" is
                // stored as "\"Home\"".
                SSID = "\"$ssid\""
                // The config is set up as an open network with no key management.
                allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE)
            }
            val id = wifi.addNetwork(config)
            // addNetwork returns -1 when the system rejects the config. On success the device
            // drops its current network, enables only this one (disableOthers = true) and
            // reconnects, in that order.
            if (id != -1) { wifi.disconnect(); wifi.enableNetwork(id, true); wifi.reconnect(); true } else false
        }
    } catch (e: Exception) {
        // Any failure opens the system Wi-Fi settings so the user can connect there, and still
        // reports false.
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        false
    }
}

private fun Context.isLocationEnabled(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isLocationEnabled
    }
    // Before API 28 LocationManager.isLocationEnabled is unavailable, so the secure setting is
    // read; a missing value counts as OFF.
    val mode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
    return mode != Settings.Secure.LOCATION_MODE_OFF
}

// Scan helpers ---------------------------------------------------------------------

// Results arrive through the screen's SCAN_RESULTS receiver; only a failed start is reported here.
private fun startWifiScan(
    wifiMgr: WifiManager,
    updateScanning: (Boolean) -> Unit
) {
    // Results arrive later through the SCAN_RESULTS_AVAILABLE_ACTION broadcast.
    val ok = wifiMgr.startScan()
    // On success isScanning stays true until the SCAN_RESULTS receiver clears it; only a rejected
    // or throttled start clears it here.
    if (!ok) updateScanning(false)
}

private fun safeScanResults(wifiMgr: WifiManager): List<ScanResult> {
    return try {
        // distinctBy keeps only the first result per SSID, so several access points with one name
        // show as one row; empty (hidden) SSIDs are then dropped. A missing location or
        // nearby-devices permission throws SecurityException, which yields an empty list.
        wifiMgr.scanResults?.distinctBy { it.SSID }?.filter { it.SSID.isNotEmpty() }.orEmpty()
    } catch (_: SecurityException) {
        emptyList()
    }
}

// --- UI ---------------------------------------------------------------------------

@Composable
fun WifiScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Taken from the application context, as addOrConnect does on older releases.
    val wifiMgr = remember { context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    val connectivity = remember { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    val scope = rememberCoroutineScope()

    var networks by remember { mutableStateOf<List<ScanResult>>(emptyList()) }
    var hasPermission by remember { mutableStateOf(false) }
    var isScanning by remember { mutableStateOf(false) }
    var snack by remember { mutableStateOf("") }

    var manualOpen by remember { mutableStateOf(false) }
    var manualSSID by remember { mutableStateOf("") }
    var manualPassword by remember { mutableStateOf("") }

    var pendingNet by remember { mutableStateOf<ScanResult?>(null) }
    var password by remember { mutableStateOf("") }

    // Permissions API-agnostic
    val neededPermissions = remember {
        // API 33 and later scan with NEARBY_WIFI_DEVICES; older releases need fine location
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)       // API 33+
        else
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)      // API <33
    }

    // Request permissions
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        hasPermission = result.values.all { it }
        if (hasPermission) {
            // Cached results are shown at once, before the fresh scan reports back.
            networks = safeScanResults(wifiMgr)
            startWifiScan(wifiMgr) { isScanning = it }
        } else {
            snack = "Permission required to scan Wi-Fi."
        }
    }

    // Scan receiver
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The receiver does not check whether the scan succeeded, so every broadcast
                // reloads the list and ends the scanning state.
                networks = safeScanResults(wifiMgr)
                isScanning = false
            }
        }
        // Android 13 and later take an explicit export flag; NOT_EXPORTED still receives this
        // system broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(
                receiver,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            )
        }
        // Unregistering on dispose pairs with the registration above, so the receiver lives only
        // while the screen is shown.
        onDispose { context.unregisterReceiver(receiver) }
    }

    // On open, only request permissions (no auto-scan)
    LaunchedEffect(Unit) {
        // Runs once on first composition; the permission callback then starts the first scan.
        permLauncher.launch(neededPermissions)
    }

    // Reactive flags
    var isWifiEnabled by remember { mutableStateOf(wifiMgr.isWifiEnabled) }
    // Keyed on isScanning, so the flag is re-read whenever a scan starts or ends; nothing else
    // listens for Wi-Fi changes.
    LaunchedEffect(isScanning) { isWifiEnabled = wifiMgr.isWifiEnabled }
    var isLocationOn by remember { mutableStateOf(context.isLocationEnabled()) }
    // Same trigger as the Wi-Fi flag: location state is re-read at each scan start and end.
    LaunchedEffect(isScanning) { isLocationOn = context.isLocationEnabled() }

    // FLAG_SYSTEM marks an app installed in the system image; only other apps get the firmware
    // scanning hint below.
    val isSystemApp = remember { (context.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }

    Box(
        Modifier
            .fillMaxSize()
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_logo),
            contentDescription = "Logo",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(24.dp)
                .size(72.dp),
            contentScale = ContentScale.Fit
        )

        Row(Modifier.fillMaxSize()) {
            // Sidebar
            Column(
                modifier = Modifier
                    .width(340.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF111111)) // for dimming

                    .padding(start = 22.dp, top = 110.dp, end = 22.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("Connection", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("1) Pick a Wi-Fi network", color = Color.White.copy(alpha = 0.85f))
                Text("2) Enter password (if any)", color = Color.White.copy(alpha = 0.85f))
                Text("3) Connect", color = Color.White.copy(alpha = 0.85f))
                Spacer(Modifier.height(18.dp))

                if (!isWifiEnabled) {
                    Text("Wi-Fi is OFF. Use \u201cEnable Wi-Fi\u201d to turn it ON.", color = Color(0xFFFFD7D7))
                }
                if (!isLocationOn) {
                    Text("Location is OFF (required for scanning). Use \u201cEnable Location\u201d.", color = Color(0xFFFFD7D7))
                }

                GlowOutlinedButton(
                    text = if (isScanning) "Scanning\u2026" else "Scan",
                    onClick = {
                        // Manual action ensures permission, checks location/Wi-Fi, then scans
                        if (!hasPermission) {
                            // Without permission the button only asks for it; the scan then starts
                            // from the permission callback.
                            permLauncher.launch(neededPermissions)
                            return@GlowOutlinedButton
                        }
                        isLocationOn = context.isLocationEnabled()
                        isWifiEnabled = wifiMgr.isWifiEnabled
                        isScanning = true
                        startWifiScan(wifiMgr) { isScanning = it }
                    },
                    modifier = Modifier.fillMaxWidth()
                )

                GlowOutlinedButton(text = "Enable Wi-Fi", onClick = {
                    try {
                        // Android 10 and later have a connectivity panel; if it cannot be started,
                        // the plain Wi-Fi settings screen is opened instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
                        else context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    } catch (e: Exception) {
                        context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    }
                }, modifier = Modifier.fillMaxWidth())

                GlowOutlinedButton(text = "Enable Location", onClick = {
                    try {
                        // If no activity handles location settings, the click does nothing.
                        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    } catch (_: Exception) { }
                }, modifier = Modifier.fillMaxWidth())

                GlowOutlinedButton(text = "Add network manually", onClick = { manualOpen = true }, modifier = Modifier.fillMaxWidth())
                GlowOutlinedButton(text = "Back", onClick = onBack, modifier = Modifier.fillMaxWidth())

                if (snack.isNotBlank()) Text(snack, color = Color.White.copy(alpha = 0.7f))
                // The hint appears only while idle with an empty list, so it never shows during a
                // scan.
                if (!isSystemApp && networks.isEmpty() && !isScanning) {
                    Text(
                        "If no networks appear, this TV firmware may block scanning. Use 'Add network manually'.",
                        color = Color.White.copy(alpha = 0.6f)
                    )
                }
            }

            // Divider
            Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.12f)))

            // Main list
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 24.dp, top = 110.dp, end = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text("Available networks", color = Color.White, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))

                // Checks run in order and the first failing one wins: permission, then Wi-Fi, then
                // location, then an empty list.
                when {
                    !hasPermission -> Text("Grant Wi-Fi permissions to list networks.", color = Color.White.copy(alpha = 0.7f))
                    !isWifiEnabled -> Text("Wi-Fi is OFF. Turn it ON on the device.", color = Color.White.copy(alpha = 0.7f))
                    !isLocationOn -> Text("Location must be ON to scan.", color = Color.White.copy(alpha = 0.7f))
                    networks.isEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("No networks found. Try scanning or add manually.", color = Color.White.copy(alpha = 0.7f))
                        OutlinedButton(
                            onClick = { manualOpen = true },
                            border = BorderStroke(1.dp, Color.White),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = Color.White, containerColor = Color.Transparent
                            )
                        ) { Text("Add network manually\u2026") }
                    }
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(networks, key = { it.BSSID }) { net ->
                            Text(
                                text = net.SSID.orEmpty(),
                                color = Color.White,
                                modifier = Modifier.clickable { pendingNet = net }
                            )
                        }
                    }
                }
            }
        }
    }

    // Password dialog
    pendingNet?.let { net ->
        AlertDialog(
            onDismissRequest = { pendingNet = null; password = "" },
            confirmButton = {
                GlowOutlinedButton(text = "Connect", onClick = {
                    scope.launch {
                        // Flags are refreshed before connecting so the screen reflects any change
                        // made in system settings.
                        isLocationOn = context.isLocationEnabled()
                        isWifiEnabled = wifiMgr.isWifiEnabled
                        // A null SSID is passed as an empty string.
                        context.addOrConnect(net.SSID.orEmpty())
                        // The dialog closes whatever addOrConnect returns.
                        pendingNet = null
                        password = ""
                    }
                })
            },
            dismissButton = {
                GlowOutlinedButton("Cancel", onClick = { pendingNet = null; password = "" })
            },
            title = { Text("Connect to ${if (net.SSID.isNullOrBlank()) "<hidden>" else net.SSID}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    Text("Security: ${net.capabilities}", color = Color.White.copy(alpha = 0.6f))
                }
            },
            containerColor = Color(0xFF101010)
        )
    }

    // Manual dialog
    if (manualOpen) {
        AlertDialog(
            onDismissRequest = { manualOpen = false; manualSSID = ""; manualPassword = "" },
            confirmButton = {
                GlowOutlinedButton(text = "Connect", onClick = {
                    scope.launch {
                        isLocationOn = context.isLocationEnabled()
                        isWifiEnabled = wifiMgr.isWifiEnabled
                        val ok = context.addOrConnect(manualSSID)
                        manualOpen = false
                        // The dialog always closes, but the fields are cleared only on success, so
                        // reopening after a failure shows what was typed.
                        if (ok) { manualSSID = ""; manualPassword = "" }
                    }
                })
            },
            dismissButton = {
                GlowOutlinedButton (text = "Cancel", onClick = { manualOpen = false; manualSSID = ""; manualPassword = "" })
            },
            title = { Text("Add network manually") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = manualSSID, onValueChange = { manualSSID = it }, label = { Text("SSID") }, singleLine = true)
                    OutlinedTextField(value = manualPassword, onValueChange = { manualPassword = it }, label = { Text("Password (optional)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    Text("If the device blocks scanning, use manual add.", color = Color.White.copy(alpha = 0.6f))
                }
            },
            containerColor = Color(0xFF101010)
        )
    }
}
