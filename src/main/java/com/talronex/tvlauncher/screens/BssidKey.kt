package com.talronex.tvlauncher.screens

import android.net.wifi.ScanResult

// Falls back to SSID plus frequency when the BSSID is missing
object BssidKey : (ScanResult) -> String {
    /**
     * No separator: SSID "Home" on 2412 MHz yields "Home2412".
     */
    override fun invoke(sr: ScanResult) = sr.BSSID ?: ("${sr.SSID}${sr.frequency}")
}
