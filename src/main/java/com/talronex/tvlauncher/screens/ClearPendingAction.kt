/*
 * Callback that drops the pending network selection and wipes its typed password in shared Compose
 * state.
 */
package com.talronex.tvlauncher.screens

import android.net.wifi.ScanResult

import androidx.compose.runtime.MutableState

class ClearPendingAction(
    private val pendingNet: MutableState<ScanResult?>,
    private val password: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        pendingNet.value = null
        password.value = ""
    }
}
