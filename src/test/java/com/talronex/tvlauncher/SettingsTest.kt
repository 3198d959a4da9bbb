package com.talronex.tvlauncher

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.talronex.tvlauncher.utils.DeviceUtils
import com.talronex.tvlauncher.utils.Prefs
import com.talronex.tvlauncher.utils.RuntimeConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The settings panes. */
class SettingsTest : AppTest() {

    private fun openSettings() = start(ethernet = true).also { click("Settings") }

    @Test
    fun englishSetsTheAppLocale() {
        openSettings()
        click("English")
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    /** App locales outlive the test in Robolectric's sandbox. */
    @After
    fun resetLocales() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    @Test
    fun saveRegionStoresTheChosenChipAndReadsAsSuccess() {
        openSettings()
        click("Region")
        click("Serbia (RS)")
        click("Save Region")
        AppHost.awaitMain { runBlocking { Prefs.getRegion(AppHost.app) } == "RS" }
        shows("Saved ✅")
    }

    @Test
    fun deviceInfoShowsTheDeviceAndIsRefreshedEachMinute() {
        openSettings()
        AppHost.awaitMain { RuntimeConfig.manifest != null }
        click("Device Info")
        shows("Device ID: ${DeviceUtils.getDeviceId(AppHost.app)}")
        shows("Public IP Address: 127.0.0.1")
        shows("Connection: Ethernet")
        shows("Online status: ❌ Offline")

        val cm = AppHost.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, validated)
        compose.mainClock.advanceTimeBy(30_000)
        shows("Online status: ❌ Offline")
        compose.mainClock.advanceTimeBy(30_000)
        shows("Online status: ✅ Online")
    }

    @Test
    fun wifiAndAntennaPanesOpenTheirScreens() {
        openSettings()
        click("Wi-Fi Network")
        click("Open Wi-Fi Settings")
        shows("Available networks")
        click("Back")
        click("Antenna")
        click("Open Channel Scan / TV Settings")
        shows("TV (Antenna)")
        click("Back")
        click("Back")
        shows("Watch")
    }

    @Test
    fun temperatureReadingsAreNormalisedToCelsius() {
        val normalize = DeviceUtils::class.java.getDeclaredMethod("normalizeTempFromAny", String::class.java)
            .apply { isAccessible = true }
        fun celsius(raw: String) = normalize.invoke(DeviceUtils, raw) as Float
        assertEquals(47f, celsius("47000"))
        assertEquals(66f, celsius("660"))
        assertEquals(47f, celsius("47"))
        assertEquals(100f, celsius("1000"))
        assertEquals(47.5f, celsius("47.5 C"))
        assertEquals(-1f, celsius("n/a"))
    }

    @Test
    fun hostSensorsGiveAReadingOrNone_andTheCoreIndexIsNoSocName() {
        fun scan(name: String) = DeviceUtils::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(DeviceUtils) as Float
        // A folder with no positive reading gives -1, so the next source is tried.
        listOf("scanThermalZonesMax", "scanHwmonMax").map(::scan).forEach { assertTrue("$it", it == -1f || it >= 1f) }
        // /proc/cpuinfo opens with the "processor : 0" line on Linux hosts.
        assertNull(DeviceUtils.getSocName().toIntOrNull())
    }
}
