/*
 * Connects to a network picked from scan results: it captures the password typed for it and
 * launches an attempt with the network's SSID and capabilities. The pending selection and the
 * password are cleared right away. When the attempt completes, the location and Wi-Fi flags are
 * refreshed and a success or failure message is posted.
 */
package com.talronex.tvlauncher.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WifiConnectAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val connectivityMgr: ConnectivityManager,
    private val wifiMgr: WifiManager,
    private val net: ScanResult,
    private val isLocationOn: MutableState<Boolean>,
    private val isWifiEnabled: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val snack: MutableState<String>,
    private val pendingNet: MutableState<ScanResult?>
) : () -> Unit {
    override fun invoke() {
        // Read before the field is cleared below; the coroutine body runs later.
        val pass = password.value
        scope.launch {
            val ok = tryConnectAuto(
                context,
                connectivityMgr,
                wifiMgr,
                net.SSID,
                pass,
                net.capabilities.orEmpty()
            )
            isLocationOn.value = isLocationEnabled(context)
            isWifiEnabled.value = wifiMgr.isWifiEnabled
            snack.value = if (ok) "Requested connection to ${net.SSID}" else "Failed to connect to ${net.SSID}"
        }
        // Clearing runs before the launched attempt reports back, so the selection is dropped
        // without waiting for the result.
        pendingNet.value = null
        password.value = ""
    }
}
