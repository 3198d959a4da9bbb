/*
 * Listens for scan-complete broadcasts, then publishes the latest scan results and clears the
 * scanning flag. Both states are shared with the composable that registered the receiver.
 */
package com.talronex.tvlauncher.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.runtime.MutableState

class WifiScanReceiver(
    private val wifiMgr: WifiManager,
    private val networks: MutableState<List<ScanResult>>,
    private val isScanning: MutableState<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        // Other actions that reach this receiver are ignored, so neither state changes for them.
        if (intent.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
            networks.value = safeScanResults(wifiMgr)
            isScanning.value = false
        }
    }
}
