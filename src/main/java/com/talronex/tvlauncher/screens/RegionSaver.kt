/*
 * Wraps a region callback with a saving flag and a status message, storing the current selection.
 */
package com.talronex.tvlauncher.screens

import android.content.Context

import androidx.compose.runtime.MutableState

fun saveRegion(onSetRegion: (Context, String) -> Unit, context: Context, saving: MutableState<Boolean>, current: MutableState<String>, status: MutableState<String?>) {
    saving.value = true
    onSetRegion(context, current.value)
    // Set only when onSetRegion returns; if it throws, saving stays true.
    status.value = "Saved ✅"
    saving.value = false
}
