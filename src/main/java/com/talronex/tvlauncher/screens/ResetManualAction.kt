/*
 * Cancels manual entry: closes the manual dialog and empties the typed SSID and password, so the
 * next opening starts blank.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.runtime.MutableState

class ResetManualAction(
    private val manualOpen: MutableState<Boolean>,
    private val manualSSID: MutableState<String>,
    private val manualPassword: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        manualOpen.value = false
        manualSSID.value = ""
        manualPassword.value = ""
    }
}
