/*
 * Renders one Wi-Fi scan row for the result at the given index and handles a click on it. The row
 * gets a display name, a security flag and a signal bucket from that result. A click on an open
 * network starts a connection at once. A click on a secured network is only recorded in
 * pendingNet. The shared MutableState fields are written from the click path, so whatever reads
 * them recomposes when they change.
 */
package com.talronex.tvlauncher.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WifiItemContent(
    private val items: List<ScanResult>,
    private val scope: CoroutineScope,
    private val pendingNet: MutableState<ScanResult?>,
    private val context: Context,
    private val connectivityMgr: ConnectivityManager,
    private val wifiMgr: WifiManager,
    private val isLocationOn: MutableState<Boolean>,
    private val isWifiEnabled: MutableState<Boolean>,
    private val snack: MutableState<String>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val sr = items[index]
        // A null or blank SSID is shown as a placeholder, but the connect call still passes the
        // raw sr.SSID.
        val ssid = sr.SSID?.takeIf { it.isNotBlank() } ?: "<hidden>"
        val caps = sr.capabilities ?: ""
        // Any WEP, WPA or RSN (WPA3-SAE, OWE) token counts as secured; null capabilities count as
        // open.
        val isSecured = "WEP" in caps || "WPA" in caps || "RSN" in caps
        // Buckets the RSSI into five levels, so level ranges from 0 to 4.
        val level = WifiManager.calculateSignalLevel(sr.level, 5)

        WifiRowDetailed(
            ssid = ssid,
            secure = isSecured,
            level = level,
            onClick = {
                if (!isSecured) {
                    // Open networks connect right away with a null password, off the UI thread in
                    // the caller's scope.
                    scope.launch {
                        val ok = tryConnectAuto(
                            context = context,
                            manager = connectivityMgr,
                            wifiMgr = wifiMgr,
                            ssid = sr.SSID,
                            password = null,
                            capabilities = sr.capabilities ?: ""
                        )
                        // Location and Wi-Fi state are read again after the attempt, so the screen
                        // reflects any change the connection caused.
                        isLocationOn.value = isLocationEnabled(context)
                        isWifiEnabled.value = wifiMgr.isWifiEnabled
                        snack.value =
                            if (ok) "Requested connection to ${sr.SSID}" else "Failed to connect to ${sr.SSID}"
                    }
                } else {
                    // A secured network is not connected here; it is stored so that the owning
                    // screen can act on it.
                    pendingNet.value = sr
                }
            }
        )
    }
}
