/*
 * Stores each edited password value into the shared manual password state.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.runtime.MutableState

class ManualPasswordInput(
    private val manualPassword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        manualPassword.value = value
    }
}
