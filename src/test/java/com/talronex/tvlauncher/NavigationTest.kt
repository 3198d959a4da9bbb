package com.talronex.tvlauncher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The start and the menus, through MainActivity and its nav graph. */
class NavigationTest : AppTest() {

    @Test
    fun splashThenNetworkSetupWithoutEthernet_andSplashLeavesTheBackStack() {
        val scenario = AppHost.launch()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithContentDescription("Logo").assertExists()
        compose.onNodeWithText("No detected LAN cable.").assertDoesNotExist()
        compose.passSplash()
        shows("No detected LAN cable.")
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it; it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun splashThenHomeWithEthernet() {
        start(ethernet = true)
        shows("Watch")
        shows("Settings")
        compose.onNodeWithText("No detected LAN cable.").assertDoesNotExist()
    }

    @Test
    fun networkSetupOpensWifiAndAlreadyConnectedGoesHomeForGood() {
        val scenario = start()
        click("Open Wi-Fi")
        shows("Available networks")
        click("Back")
        click("Already Connected")
        shows("Watch")
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it; it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeCardsOpenWatchAndSettings() {
        val scenario = start(ethernet = true)
        click("Watch")
        shows("YouTube")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        click("Settings")
        shows("Device Info")
        click("Back")
        shows("Watch")
    }

    @Test
    fun watchMenuOpensEachSource() {
        start(ethernet = true)
        click("Watch")
        click("TV")
        shows("TV (Antenna)")
        click("Back")
        click("HDMI")
        shows("HDMI-IN не е достапен на овој уред.")
        click("Назад")
        click("YouTube")
        click("Back")
        click("USB")
        shows("No USB Detected")
        click("Back")
        shows("HDMI")
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    fun watchMenuFitsA1080pTelevision() {
        start(ethernet = true)
        click("Watch")
        listOf("TV", "HDMI", "YouTube", "USB").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    }
}
