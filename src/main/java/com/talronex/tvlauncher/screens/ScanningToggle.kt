package com.talronex.tvlauncher.screens

import androidx.compose.runtime.MutableState

/**
 * Passed as a callback; each call writes the flag straight into shared state.
 */
class ScanningToggle(
    private val isScanning: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        isScanning.value = enabled
    }
}
