/*
 * Callback that stores each new password text in the shared password Compose state.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.runtime.MutableState

class WritePasswordAction(
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
    }
}
