package com.talronex.tvlauncher.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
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
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Wi-Fi helpers of the screen: starting a scan, reading scan results safely,
// connecting to a network (by legacy configuration, by specifier, or by
// suggestion) and checking whether location is enabled.
private fun startWifiScan(wifiMgr: WifiManager, setScanning: (Boolean) -> Unit) {
    // A failed scan request is ignored. The scanning flag is still set.
    try { wifiMgr.startScan() } catch (_: Exception) {}
    setScanning(true)
}

private fun safeScanResults(
    wifiMgr: WifiManager
): List<ScanResult> {
    // Only SecurityException is caught. A null result also becomes an empty list.
    return try {
        wifiMgr.scanResults ?: emptyList()
    } catch (e: SecurityException) {
        emptyList()
    }
}

@SuppressLint("MissingPermission")
private suspend fun tryConnectAuto(
    context: Context,
    manager: ConnectivityManager,
    wifiMgr: WifiManager,
    ssid: String?,
    password: String?,
    capabilities: String
): Boolean {
    if (ssid.isNullOrBlank()) return false
    // Locale.ROOT keeps capability matching independent of the device language.
    val caps = capabilities.uppercase(Locale.ROOT)

    // API < 29: legacy
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        try {
            val conf = WifiConfiguration().apply {
                // WifiConfiguration takes ASCII SSIDs and keys wrapped in double quotes. Unquoted
                // values are read as hex.
                SSID = "\"$ssid\""
                when {
                    password.isNullOrEmpty() -> {
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    }
                    caps.contains("WEP") -> {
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
            val netId = wifiMgr.addNetwork(conf)
            // addNetwork returns -1 on failure.
            if (netId != -1) {
                // Disconnects, enables the new network with disableOthers=true, then reconnects,
                // so the device switches to it.
                wifiMgr.disconnect()
                wifiMgr.enableNetwork(netId, true)
                wifiMgr.reconnect()
                return true
            }
        } catch (_: Exception) { }
        // Before API 29 the method returns here and never reaches the specifier or suggestion
        // paths.
        return false
    }

    // API 29+: request the network through a specifier; any failure falls back to a suggestion
    try {
        val specBuilder = WifiNetworkSpecifier.Builder().setSsid(ssid)
        if (!password.isNullOrEmpty()) {
            when {
                // A WPA3 passphrase on the specifier needs API 30. Older versions fall back to
                // WPA2.
                caps.contains("SAE") || caps.contains("WPA3") ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) specBuilder.setWpa3Passphrase(password) else specBuilder.setWpa2Passphrase(password)
                // Throwing here lands in the outer catch, so WEP networks on API 29+ always go to
                // the suggestion path below.
                caps.contains("WEP") ->
                        throw UnsupportedOperationException("WEP not supported by Specifier")
                else -> specBuilder.setWpa2Passphrase(password)
            }
        }

        val spec = specBuilder.build()

        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(spec).build()

        // Suspends until the request resolves: true on onAvailable, false on onUnavailable, or
        // false at once if requestNetwork throws. No timeout is applied here.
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
                cont.resume(false)
            }
        }
    } catch (_: Exception) { }

    // Fallback: add a network suggestion and open the Wi-Fi settings
    return try {
        val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
        if (password.isNullOrEmpty()) {
            // Marks an open network as plain open rather than Enhanced Open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setIsEnhancedOpen(false)
        } else {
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
            builder.setIsAppInteractionRequired(true)
        }
        val suggestion = builder.build()
        // Removes any earlier suggestion for this SSID before adding the new one. A failure here
        // is ignored.
        try { wifiMgr.removeNetworkSuggestions(listOf(WifiNetworkSuggestion.Builder().setSsid(ssid).build())) } catch (_: Exception) {}
        val status = wifiMgr.addNetworkSuggestions(listOf(suggestion))
        // Any non-success status returns false without opening settings.
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) return false
        // A failure to open settings does not change the true result.
        try { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) } catch (_: Exception) {}
        true
    } catch (_: Exception) { false }
}

private fun isLocationEnabled(context: Context): Boolean {
    // Any error counts as enabled, so callers are not blocked.
    return try {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Before API 28, location counts as on if either the GPS or the network provider is
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Exception) { true }
}
