package com.talronex.tvlauncher

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenNetwork() {
        rule.mainClock.advanceTimeBy(2500)
        rule.waitForIdle()
        println(rule.onRoot().printToString())
        rule.onNodeWithText("No detected LAN cable.").assertExists()
    }
}
