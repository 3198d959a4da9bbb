package com.talronex.tvlauncher.screens

import android.net.wifi.ScanResult
import androidx.compose.runtime.MutableState

// Read and write accessors for the Compose state values used by the Wi-Fi screen:
// network list, permission flag, scanning flag, snackbar text, manual entry fields,
// the pending network and the password.

// ─── Netzwerkliste ────────────────────────────────────────────────────────────

private fun getNetworks(networksState: MutableState<List<ScanResult>>): List<ScanResult> =
    networksState.value

/**
 * Assigning value is the write Compose observes, so composables that read this list recompose
 * after the new list is set.
 */
internal fun setNetworks(networksState: MutableState<List<ScanResult>>, value: List<ScanResult>) {
    networksState.value = value
}

// ─── Berechtigung ─────────────────────────────────────────────────────────────

private fun getHasPermission(hasPermissionState: MutableState<Boolean>): Boolean =
    hasPermissionState.value

private fun setHasPermission(hasPermissionState: MutableState<Boolean>, value: Boolean) {
    hasPermissionState.value = value
}

// ─── Scan-Status ──────────────────────────────────────────────────────────────

internal fun setIsScanning(isScanningState: MutableState<Boolean>, value: Boolean) {
    isScanningState.value = value
}

private fun getIsScanning(isScanningState: MutableState<Boolean>): Boolean =
    isScanningState.value

// ─── Snackbar ─────────────────────────────────────────────────────────────────

private fun getSnack(snackState: MutableState<String?>): String? =
    snackState.value

/**
 * Null is an accepted value, so the same setter both shows a message and clears it.
 */
internal fun setSnack(snackState: MutableState<String?>, value: String?) {
    snackState.value = value
}

// ─── Manuelle Eingabe ─────────────────────────────────────────────────────────

private fun getManualOpen(manualOpenState: MutableState<Boolean>): Boolean =
    manualOpenState.value

internal fun setManualOpen(manualOpenState: MutableState<Boolean>, value: Boolean) {
    manualOpenState.value = value
}

internal fun getManualSSID(manualSSIDState: MutableState<String>): String =
    manualSSIDState.value

/**
 * SSID and password are stored exactly as given, with no trimming or validation, so an empty
 * string is kept as is.
 */
internal fun setManualSSID(manualSSIDState: MutableState<String>, value: String) {
    manualSSIDState.value = value
}

internal fun getManualPassword(manualPasswordState: MutableState<String>): String =
    manualPasswordState.value

internal fun setManualPassword(manualPasswordState: MutableState<String>, value: String) {
    manualPasswordState.value = value
}

// ─── Ausgewähltes Netz + Passwort ─────────────────────────────────────────────

private fun getPendingNet(pendingNetState: MutableState<ScanResult?>): ScanResult? =
    pendingNetState.value

/**
 * Null clears the pending network. The ScanResult is held by reference, as passed in.
 */
internal fun setPendingNet(pendingNetState: MutableState<ScanResult?>, value: ScanResult?) {
    pendingNetState.value = value
}

internal fun getPassword(passwordState: MutableState<String>): String =
    passwordState.value

/**
 * This is a separate state from the manual password, so editing one never changes the other.
 */
internal fun setPassword(passwordState: MutableState<String>, value: String) {
    passwordState.value = value
}
