/*
 * Writes connectivity, temperature, local IP, SoC name and the public IP held in RuntimeConfig
 * into Compose states, so any screen reading them recomposes after each pass.
 */
package com.talronex.tvlauncher.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talronex.tvlauncher.utils.DeviceUtils
import com.talronex.tvlauncher.utils.RuntimeConfig

import kotlinx.coroutines.delay

// Refreshes the device info states once a minute, forever.
suspend fun pollDeviceInfo(context: Context, online: MutableState<Boolean>, temp: MutableState<Float>, ip: MutableState<String>, soc: MutableState<String>, publicIp: MutableState<String?>) {
    // Only cancelling the calling coroutine ends the loop, at the delay suspension point.
    while (true) {
        online.value = DeviceUtils.isOnline(context)
        temp.value = DeviceUtils.getDeviceTemperature(context)
        ip.value = DeviceUtils.getIpAddress(context)
        soc.value = DeviceUtils.getSocName()
        publicIp.value = RuntimeConfig.publicIp
        // The first values appear at once, and the rest follow every 60,000 ms.
        delay(60_000)
    }
}
