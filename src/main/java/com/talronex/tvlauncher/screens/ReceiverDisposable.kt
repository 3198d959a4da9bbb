/*
 * Unregisters the scan receiver when the effect leaves composition, ignoring any exception so that
 * dispose never throws.
 */
package com.talronex.tvlauncher.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class ReceiverDisposable(
    private val context: Context,
    private val receiver: WifiScanReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
    }
}
