/*
 * Shows a TV Wi-Fi screen that requests the scan permission for the API level, starts scans, and
 * lists results that a broadcast receiver delivers while the screen is composed. The screen keeps
 * its state in MutableState holders created in WifiScreen. It passes the holders themselves to the
 * receiver and action classes, and the get/set helpers lower down read and write them. The Wi-Fi
 * and location flags are read again whenever the scanning flag changes and before each Scan press.
 * tryConnectAuto picks a connection path by API level: a legacy WifiConfiguration below API 29,
 * otherwise a WifiNetworkSpecifier request with a network-suggestion fallback.
 */
package com.talronex.tvlauncher.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talronex.tvlauncher.R
import com.talronex.tvlauncher.ui.UiDefaults
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// --- Permissions & system helpers -------------------------------------------------

private fun Context.addOrConnect(ssid: String): Boolean {
    // Only the SSID is used, so every attempt here targets an open network. Any exception opens
    // the system Wi-Fi settings and returns false.
    return try {
        // On API 29+ the result is true as soon as the request is filed. The empty callback means
        // the outcome of the request is never observed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val spec = WifiNetworkSpecifier.Builder().setSsid(ssid).build()
            val req = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(spec)
                .build()
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .requestNetwork(req, object : ConnectivityManager.NetworkCallback() {})
            true
        } else {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val config = WifiConfiguration().apply {
                // WifiConfiguration expects ASCII SSIDs wrapped in double quotes, so Home is
                // stored as "Home" with the quote characters included.
                SSID = "\"$ssid\""
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            val id = wifi.addNetwork(config)
            // addNetwork returns -1 when the configuration is refused, which gives false.
            // Otherwise the current link is dropped, the new id is enabled with attemptConnect set
            // to true, and a reconnect is asked for.
            if (id != -1) { wifi.disconnect(); wifi.enableNetwork(id, true); wifi.reconnect(); true } else false
        }
    } catch (e: Exception) {
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        false
    }
}

// Scan helpers ---------------------------------------------------------------------

// Results arrive through the screen's SCAN_RESULTS receiver; only a failed start is reported here.
private fun startWifiScan(
    wifiMgr: WifiManager,
    updateScanning: (Boolean) -> Unit
) {
    // startScan returns false when the system refuses the scan. Only then is the caller's scanning
    // flag cleared; on true nothing changes here.
    val ok = wifiMgr.startScan()
    if (!ok) updateScanning(false)
}

internal fun safeScanResults(wifiMgr: WifiManager): List<ScanResult> {
    return try {
        // distinctBy runs before filter and keeps the first result per SSID, so several access
        // points of one network show as one row. Example: [A(ap1), A(ap2), "", B] becomes [A(ap1),
        // "", B] and then [A(ap1), B]. A null list becomes empty.
        wifiMgr.scanResults?.distinctBy { it.SSID }?.filter { it.SSID.isNotEmpty() }.orEmpty()
    } catch (_: SecurityException) {
        // A missing scan permission makes scanResults throw, and the screen then sees an empty
        // list rather than a crash.
        emptyList()
    }
}

// --- UI ---------------------------------------------------------------------------

@Composable
fun WifiScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one manager per composition. The Wi-Fi manager is taken from the application
    // context.
    val wifiMgr = remember { context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    val connectivity = remember { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    val scope = rememberCoroutineScope()

    // The holders go to the screen's callback classes; the screen itself reads them through `by`.
    val networksState = remember { mutableStateOf<List<ScanResult>>(emptyList()) }
    var networks by networksState
    // Unlike the other flags, the permission flag is read only inside this function, so it needs
    // no separate holder.
    var hasPermission by remember { mutableStateOf(false) }
    val isScanningState = remember { mutableStateOf(false) }
    var isScanning by isScanningState
    val snackState = remember { mutableStateOf("") }
    var snack by snackState

    // The manual-add dialog is shown while this flag is true. The SSID and password holders below
    // hold its two text fields.
    val manualOpenState = remember { mutableStateOf(false) }
    var manualOpen by manualOpenState
    val manualSSIDState = remember { mutableStateOf("") }
    val manualSSID by manualSSIDState
    val manualPasswordState = remember { mutableStateOf("") }
    val manualPassword by manualPasswordState

    // A non-null pending scan result opens the password dialog. Clearing it back to null closes
    // the dialog.
    val pendingNetState = remember { mutableStateOf<ScanResult?>(null) }
    val pendingNet by pendingNetState
    val passwordState = remember { mutableStateOf("") }
    val password by passwordState

    // Permissions API-agnostic
    val neededPermissions = remember {
        // Both branches hold exactly one permission, so the launcher's result map has one entry
        // and all { it } is true only when that permission is granted.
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
        // On a grant, the cached results are shown right away and a fresh scan is started.
        // isScanning is set before startWifiScan so that a refused start can set it back to false.
        if (hasPermission) {
            networks = safeScanResults(wifiMgr)
            isScanning = true
            startWifiScan(wifiMgr, ScanningResultAction(isScanningState))
        } else {
            // A denial leaves the list empty and shows this text under the sidebar buttons.
            snack = "Permission required to scan Wi-Fi."
        }
    }

    // Scan receiver
    DisposableEffect(Unit) {
        // The receiver gets the list and scanning holders so it can write new results and the
        // scanning state directly.
        val receiver = WifiScanReceiver(wifiMgr, networksState, isScanningState)
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED. System broadcasts
        // such as SCAN_RESULTS_AVAILABLE_ACTION are still delivered to it.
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
        // The value returned by a DisposableEffect is its disposal result, which runs when
        // WifiScreen leaves composition.
        ReceiverDisposable(context, receiver)
    }

    // On open, only request permissions (no auto-scan)
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once per entry into composition. Scanning starts only from the
        // grant path in the launcher callback.
        permLauncher.launch(neededPermissions)
    }

    // Reactive flags
    val isWifiEnabledState = remember { mutableStateOf(wifiMgr.isWifiEnabled) }
    var isWifiEnabled by isWifiEnabledState
    LaunchedEffect(isScanning) { isWifiEnabled = wifiMgr.isWifiEnabled }
    val isLocationOnState = remember { mutableStateOf(isLocationEnabled(context)) }
    var isLocationOn by isLocationOnState
    LaunchedEffect(isScanning) { isLocationOn = isLocationEnabled(context) }

    // FLAG_SYSTEM is a bit in applicationInfo.flags, and any non-zero result of the mask marks a
    // system app. Only non-system apps see the firmware hint at the bottom of the sidebar.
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
                    .background(UiDefaults.BackgroundDark) // for dimming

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

                // The button label follows the scanning flag. Pressing it while a scan is running
                // starts another one.
                GlowOutlinedButton(
                    text = if (isScanning) "Scanning\u2026" else "Scan",
                    onClick = {
                        // Manual action ensures permission, checks location/Wi-Fi, then scans
                        if (!hasPermission) {
                            // Without permission the press only asks again. The grant callback
                            // then performs the scan, so the early return avoids a second start.
                            permLauncher.launch(neededPermissions)
                            return@GlowOutlinedButton
                        }
                        isLocationOn = isLocationEnabled(context)
                        isWifiEnabled = wifiMgr.isWifiEnabled
                        isScanning = true
                        startWifiScan(wifiMgr, ScanningResultAction(isScanningState))
                    },
                    modifier = Modifier.fillMaxWidth()
                )

                GlowOutlinedButton(text = "Enable Wi-Fi", onClick = {
                    try {
                        // On API 29+ the internet connectivity panel opens. If that activity
                        // cannot be started, the plain Wi-Fi settings screen opens instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
                        else context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    } catch (e: Exception) {
                        context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    }
                }, modifier = Modifier.fillMaxWidth())

                GlowOutlinedButton(text = "Enable Location", onClick = {
                    try {
                        // A failure to open the location settings is ignored, so the press does
                        // nothing.
                        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    } catch (_: Exception) { }
                }, modifier = Modifier.fillMaxWidth())

                GlowOutlinedButton(text = "Add network manually", onClick = { manualOpen = true }, modifier = Modifier.fillMaxWidth())
                GlowOutlinedButton(text = "Back", onClick = onBack, modifier = Modifier.fillMaxWidth())

                if (snack.isNotBlank()) Text(snack, color = Color.White.copy(alpha = 0.7f))
                // The hint appears only for non-system apps when the list is empty and no scan is
                // running.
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

                // The branches are checked in order, so only the first missing condition is
                // reported. With Wi-Fi and location both off, only the Wi-Fi text appears.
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
                        // There is one lazy item per scan result. Each item's content comes from
                        // WifiItemContent, invoked with the LazyItemScope and the item index.
                        items(
                            networks.size,
                            key = ItemKeyLambda(BssidKey, networks),
                            contentType = ContentTypeLambda(DefaultContentType, networks)
                        ) {
                            WifiItemContent(
                                networks, scope, pendingNetState, context, connectivity, wifiMgr,
                                isLocationOnState, isWifiEnabledState, snackState
                            ).invoke(this, it)
                        }
                    }
                }
            }
        }
    }

    // Password dialog
    pendingNet?.let { net ->
        AlertDialog(
            onDismissRequest = ClearPendingAction(pendingNetState, passwordState),
            confirmButton = {
                GlowOutlinedButton(text = "Connect", onClick = WifiConnectAction(
                    scope, context, connectivity, wifiMgr, net,
                    isLocationOnState, isWifiEnabledState, passwordState, snackState, pendingNetState
                ))
            },
            dismissButton = {
                GlowOutlinedButton("Cancel", onClick = ClearPendingAction(pendingNetState, passwordState))
            },
            title = { Text("Connect to ${if (net.SSID.isNullOrBlank()) "<hidden>" else net.SSID}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The masked field writes every edit into the shared password holder, and the
                    // field shows whatever that holder contains.
                    OutlinedTextField(value = password, onValueChange = WritePasswordAction(passwordState), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    // The raw capabilities string of the scan result is shown unchanged, for
                    // example [WPA2-PSK-CCMP][ESS].
                    Text("Security: ${net.capabilities}", color = Color.White.copy(alpha = 0.6f))
                }
            },
            containerColor = Color(0xFF101010)
        )
    }

    // Manual dialog
    if (manualOpen) {
        // Dismissing and pressing Cancel share the same reset action. Connect receives the holders
        // for both fields, the snack text and the open flag.
        AlertDialog(
            onDismissRequest = ResetManualAction(manualOpenState, manualSSIDState, manualPasswordState),
            confirmButton = {
                GlowOutlinedButton(text = "Connect", onClick = ManualConnectAction(
                    scope, context, connectivity, wifiMgr, isLocationOnState, isWifiEnabledState,
                    manualSSIDState, manualPasswordState, snackState, manualOpenState
                ))
            },
            dismissButton = {
                GlowOutlinedButton (text = "Cancel", onClick = ResetManualAction(manualOpenState, manualSSIDState, manualPasswordState))
            },
            title = { Text("Add network manually") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The SSID and password fields write through their own input actions into the
                    // manual holders that the Connect action receives.
                    OutlinedTextField(value = manualSSID, onValueChange = ManualSsidInput(manualSSIDState), label = { Text("SSID") }, singleLine = true)
                    OutlinedTextField(value = manualPassword, onValueChange = ManualPasswordInput(manualPasswordState), label = { Text("Password (optional)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    Text("If the device blocks scanning, use manual add.", color = Color.White.copy(alpha = 0.6f))
                }
            },
            containerColor = Color(0xFF101010)
        )
    }
}

// Read and write accessors for the Compose state values used by the Wi-Fi screen:
// network list, permission flag, scanning flag, snackbar text, manual entry fields,
// the pending network and the password.

// ─── Netzwerkliste ────────────────────────────────────────────────────────────

private fun getNetworks(networksState: MutableState<List<ScanResult>>): List<ScanResult> =
    networksState.value

/**
 * Writing a MutableState value recomposes every reader, and here that means the network list and
 * the hint below the sidebar.
 */
internal fun setNetworks(networksState: MutableState<List<ScanResult>>, value: List<ScanResult>) {
    networksState.value = value
}

// ─── Berechtigung ─────────────────────────────────────────────────────────────

private fun getHasPermission(hasPermissionState: MutableState<Boolean>): Boolean =
    hasPermissionState.value

/**
 * Plain write with no side effects. The screen keeps its permission flag in a local delegated
 * state.
 */
private fun setHasPermission(hasPermissionState: MutableState<Boolean>, value: Boolean) {
    hasPermissionState.value = value
}

// ─── Scan-Status ──────────────────────────────────────────────────────────────

internal fun setIsScanning(isScanningState: MutableState<Boolean>, value: Boolean) {
    // Setting true shows "Scanning…" and hides the empty-list firmware hint. Each change also
    // makes the screen read the Wi-Fi and location flags again.
    isScanningState.value = value
}

private fun getIsScanning(isScanningState: MutableState<Boolean>): Boolean =
    isScanningState.value

// ─── Snackbar ─────────────────────────────────────────────────────────────────

private fun getSnack(snackState: MutableState<String?>): String? =
    snackState.value

/**
 * A non-blank value appears as a status line under the sidebar buttons.
 */
internal fun setSnack(snackState: MutableState<String?>, value: String?) {
    snackState.value = value
}

// ─── Manuelle Eingabe ─────────────────────────────────────────────────────────

private fun getManualOpen(manualOpenState: MutableState<Boolean>): Boolean =
    manualOpenState.value

/**
 * Setting true opens the manual-add dialog. Setting false removes it on the next composition.
 */
internal fun setManualOpen(manualOpenState: MutableState<Boolean>, value: Boolean) {
    manualOpenState.value = value
}

internal fun getManualSSID(manualSSIDState: MutableState<String>): String =
    manualSSIDState.value

internal fun setManualSSID(manualSSIDState: MutableState<String>, value: String) {
    manualSSIDState.value = value
}

internal fun getManualPassword(manualPasswordState: MutableState<String>): String =
    manualPasswordState.value

internal fun setManualPassword(manualPasswordState: MutableState<String>, value: String) {
    manualPasswordState.value = value
}

// ─── Ausgewähltes Netz + Passwort ─────────────────────────────────────────────

private fun getPendingNet(pendingNetState: MutableState<ScanResult?>): ScanResult? =
    pendingNetState.value

/**
 * A non-null value opens the password dialog for that result, and null closes it.
 */
internal fun setPendingNet(pendingNetState: MutableState<ScanResult?>, value: ScanResult?) {
    pendingNetState.value = value
}

internal fun getPassword(passwordState: MutableState<String>): String =
    passwordState.value

/**
 * The password dialog's field shows this holder's value, so a write here also changes the visible
 * field.
 */
internal fun setPassword(passwordState: MutableState<String>, value: String) {
    passwordState.value = value
}

// Detailed wifi row: focus handling, surface and border, signal and lock details.
@Composable
internal fun WifiRowDetailed(ssid: String, secure: Boolean, level: Int, onClick: () -> Unit) {
    // The focus flag is updated from onFocusChanged. The border colour stays fixed.
    val shape = RoundedCornerShape(14.dp)
    var focused by remember { mutableStateOf(false) }
    val borderColor = Color(0x22FFFFFF)

    // onFocusChanged comes before focusable, so it sees the focus state of this surface.
    Surface(
        color = Color(0xFF0D0D0D),
        tonalElevation = 2.dp,
        shadowElevation = 0.dp,
        shape = shape,
        border = BorderStroke(1.dp, borderColor),
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .focusable()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Left: name + lock next to it
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(ssid, color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(8.dp))
                    // The lock glyph is drawn only for secured networks, after the 8 dp spacer and
                    // its own 6 dp start padding.
                    if (secure) { Text("🔒", modifier = Modifier.padding(start = 6.dp)) }
                }
                Text(
                    buildString {
                        // Example: level 3 on a secured network gives "Signal: 3/5 • Secured". The
                        // level is printed as it arrives, without clamping.
                        append("Signal: ").append(level).append("/5")
                        if (secure) append(" • Secured")
                    },
                    color = Color(0xCCFFFFFF)
                )
            }
            // Middle: signal bars
            SignalBars(level)
            Spacer(Modifier.width(12.dp))
            // Right: connect button
            GlowOutlinedButton(text = "Connect", onClick = onClick)
        }
    }
}

@Composable
private fun SignalBars(level: Int) {
    val maxBars = 5
    Row(verticalAlignment = Alignment.Top) {
        for (i in 1..maxBars) {
            // Bars i = 1..5 are 4, 8, 12, 16 and 20 dp tall. For level 3 the first three are white
            // and the rest dim. Levels of 0 or less light none, and levels above 5 light all five.
            val active = i <= level
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .height(4.dp * i)
                    .background(if (active) Color.White else Color.White.copy(alpha = 0.14f))
                    .padding(horizontal = 2.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
    }
}

@Composable
private fun GlowOutlinedButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(UiDefaults.ButtonCornerRadius.dp)
    // Soft glow painted behind the button
    val glowModifier = modifier.drawBehind {
        drawRoundRect(
            color = Color.White.copy(alpha = 0.1f),
            cornerRadius = CornerRadius(UiDefaults.ButtonCornerRadius.dp.toPx())
        )
    }
    OutlinedButton(
        onClick = onClick,
        modifier = glowModifier
            .defaultMinSize(minHeight = 48.dp)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Transparent, contentColor = Color.White),
        border = BorderStroke(2.dp, Color.White)
    ) {
        Text(text)
    }
}

// Wi-Fi helpers of the screen: starting a scan, reading scan results safely,
// connecting to a network (by legacy configuration, by specifier, or by
// suggestion) and checking whether location is enabled.
@SuppressLint("MissingPermission")
internal suspend fun tryConnectAuto(
    context: Context,
    manager: ConnectivityManager,
    wifiMgr: WifiManager,
    ssid: String?,
    password: String?,
    capabilities: String
): Boolean {
    // A null or blank SSID returns false before any system service is touched.
    if (ssid.isNullOrBlank()) return false
    // Uppercasing with Locale.ROOT makes the "WEP", "SAE" and "WPA3" matches independent of the
    // device locale.
    val caps = capabilities.uppercase(Locale.ROOT)

    // API < 29: legacy
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        try {
            val conf = WifiConfiguration().apply {
                SSID = "\"$ssid\""
                // An empty password is checked first, so any network without a password is
                // configured as open. Example: "[WPA2-PSK-CCMP][ESS]" with a password falls
                // through to the WPA_PSK else branch.
                when {
                    password.isNullOrEmpty() -> {
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    }
                    caps.contains("WEP") -> {
                        // The WEP key goes in slot 0 in quotes as an ASCII key, and slot 0 is also
                        // the transmit key.
                        wepKeys[0] = "\"$password\""
                        wepTxKeyIndex = 0
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                        allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                    }
                    caps.contains("SAE") || caps.contains("WPA3") -> {
                        preSharedKey = "\"$password\""
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    }
                    else -> {
                        preSharedKey = "\"$password\""
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    }
                }
                hiddenSSID = false
            }
            // A refused configuration (-1) or any exception ends in false. Below API 29 there is
            // no fallback path.
            val netId = wifiMgr.addNetwork(conf)
            if (netId != -1) {
                wifiMgr.disconnect()
                wifiMgr.enableNetwork(netId, true)
                wifiMgr.reconnect()
                return true
            }
        } catch (_: Exception) { }
        return false
    }

    // API 29+: request the network through a specifier; any failure falls back to a suggestion
    try {
        // With no password no passphrase is set, so the specifier describes an open network.
        val specBuilder = WifiNetworkSpecifier.Builder().setSsid(ssid)
        if (!password.isNullOrEmpty()) {
            when {
                // SAE or WPA3 capabilities get a WPA3 passphrase on API 30+ and a WPA2 passphrase
                // on API 29.
                caps.contains("SAE") || caps.contains("WPA3") ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) specBuilder.setWpa3Passphrase(password) else specBuilder.setWpa2Passphrase(password)
                // WEP throws on purpose. The outer catch then skips the request and goes on to the
                // suggestion fallback.
                caps.contains("WEP") ->
                        throw UnsupportedOperationException("WEP not supported by Specifier")
                else -> specBuilder.setWpa2Passphrase(password)
            }
        }

        val spec = specBuilder.build()

        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(spec).build()

        // The coroutine stays suspended until one callback resumes it: true on onAvailable, false
        // on onUnavailable. Each callback unregisters itself first and ignores unregister errors.
        // Because the result is returned here, a false from this path never reaches the suggestion
        // fallback. Only exceptions escaping before the suspension do.
        return suspendCoroutine { cont ->
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    try { manager.unregisterNetworkCallback(this) } catch (_: Exception) {}
                    cont.resume(true)
                }
                override fun onUnavailable() {
                    try { manager.unregisterNetworkCallback(this) } catch (_: Exception) {}
                    cont.resume(false)
                }
            }
            try {
                manager.requestNetwork(req, cb)
            } catch (_: Exception) {
                try { manager.unregisterNetworkCallback(cb) } catch (_: Exception) {}
                // If requestNetwork itself throws, the callback is removed defensively and the
                // call resumes with false.
                cont.resume(false)
            }
        }
    } catch (_: Exception) { }

    // Fallback: add a network suggestion and open the Wi-Fi settings
    return try {
        val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
        if (password.isNullOrEmpty()) {
            // For open networks on API 30+ the suggestion is marked as not Enhanced Open. Before
            // API 30 nothing extra is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setIsEnhancedOpen(false)
        } else {
            // SAE or WPA3 gets a WPA3 passphrase on API 30+. Every other secured case gets a WPA2
            // passphrase.
            when {
                caps.contains("SAE") || caps.contains("WPA3") ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setWpa3Passphrase(password) else builder.setWpa2Passphrase(password)
                caps.contains("WEP") ->
                    builder.setWpa2Passphrase(password)
                else ->
                    builder.setWpa2Passphrase(password)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ the suggestion is flagged as needing the user to interact with this app.
            builder.setIsAppInteractionRequired(true)
        }
        val suggestion = builder.build()
        // Any existing suggestion for this SSID is removed first, and a failed removal is ignored
        // before the new one is added.
        try { wifiMgr.removeNetworkSuggestions(listOf(WifiNetworkSuggestion.Builder().setSsid(ssid).build())) } catch (_: Exception) {}
        val status = wifiMgr.addNetworkSuggestions(listOf(suggestion))
        // Any status other than success returns false without opening the settings.
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) return false
        // After a successful add the Wi-Fi settings are opened, and the result stays true even if
        // that activity cannot start.
        try { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) } catch (_: Exception) {}
        true
    } catch (_: Exception) { false }
}

internal fun isLocationEnabled(context: Context): Boolean {
    return try {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // API 28+ uses the global location switch. Older versions count location as on if either
        // the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Exception) { true }
}
