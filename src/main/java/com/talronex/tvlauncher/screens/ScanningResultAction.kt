/*
 * Callback that copies each reported scanning flag into the shared isScanning Compose state.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.runtime.MutableState

class ScanningResultAction(
    private val isScanning: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        isScanning.value = it
    }

}
