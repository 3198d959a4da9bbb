/*
 * Runs a manual Wi-Fi connect: it captures the typed SSID and password, launches the attempt in
 * the scope, and closes the dialog and clears its fields at once. When the attempt returns, the
 * location and Wi-Fi flags are refreshed and a result message is posted.
 */
package com.talronex.tvlauncher.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ManualConnectAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val connectivityMgr: ConnectivityManager,
    private val wifiMgr: WifiManager,
    private val isLocationOn: MutableState<Boolean>,
    private val isWifiEnabled: MutableState<Boolean>,
    private val manualSSID: MutableState<String>,
    private val manualPassword: MutableState<String>,
    private val snack: MutableState<String>,
    private val manualOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Read before the fields are cleared below; the coroutine body runs later.
        val ssid = manualSSID.value
        // Only the trimmed SSID is used to connect, while the messages show the input as typed.
        val trimmedSsid = ssid.trim()
        // Blank or whitespace-only input becomes null, so "   " is passed as no password.
        val password: String? = manualPassword.value.ifBlank { null }
        scope.launch {
            val ok = tryConnectAuto(context, connectivityMgr, wifiMgr, trimmedSsid, password, "")
            isLocationOn.value = isLocationEnabled(context); isWifiEnabled.value = wifiMgr.isWifiEnabled
            snack.value = if (ok) "Requested connection to $ssid" else "Failed to connect to $ssid"
        }; manualOpen.value = false; manualSSID.value = ""; manualPassword.value = ""
    }
}
