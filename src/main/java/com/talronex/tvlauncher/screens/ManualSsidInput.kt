/*
 * Stores each edited SSID value into the shared manual SSID state.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.runtime.MutableState

class ManualSsidInput(
    private val manualSSID: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        manualSSID.value = value
    }
}
