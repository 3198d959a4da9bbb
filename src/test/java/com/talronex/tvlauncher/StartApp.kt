package com.talronex.tvlauncher

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import com.talronex.tvlauncher.utils.RuntimeConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.PlatformStandIn
import stubs.TvViewStandIn

/**
 * The README's start command (not part of `mvn test`): Robolectric, the Android host here, starts
 * MainActivity against the platform stand-in on 127.0.0.1, lets the splash pass and prints the
 * screen it reaches. `-Dethernet=up` gives the device a wired link first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TvViewStandIn::class])
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ShadowLog.stream = System.out
        PlatformStandIn().pointApp().use { platform ->
            if (System.getProperty("ethernet") == "up") AppHost.ethernetUp()
            AppHost.launch()
            compose.passSplash()
            AppHost.awaitMain { RuntimeConfig.manifest != null }
            println("== platform ${platform.base}: paired ${platform.pairedSsaids}, rules=${RuntimeConfig.rules}")
            println("== manifest=${RuntimeConfig.manifest}")
            println("== screen after the splash:")
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
