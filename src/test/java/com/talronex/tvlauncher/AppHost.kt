package com.talronex.tvlauncher

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talronex.tvlauncher.utils.RuntimeConfig
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.PlatformStandIn
import stubs.TvInputStandIn
import stubs.TvViewStandIn

/** What the runs set up on the Robolectric device, and the app started as the launcher starts it. */
object AppHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The active network becomes a wired Ethernet link. */
    fun ethernetUp() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Runs the main looper until [done] holds (work on Dispatchers.IO resumes there), or fails after 10 s. */
    fun awaitMain(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/** How many of the app's log lines start with [prefix]. */
fun logged(prefix: String) = ShadowLog.getLogsForTag("TALRONEX").count { it.msg.startsWith(prefix) }

/** Lets the 2.2 s splash run out. */
fun ComposeTestRule.passSplash() {
    mainClock.advanceTimeBy(2_300)
    waitForIdle()
}

/**
 * A test of the running app: the platform stand-in is up, RuntimeConfig starts empty and the TV
 * input service lists no inputs until the test installs some.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TvViewStandIn::class])
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var platform: PlatformStandIn
    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun startPlatform() {
        platform = PlatformStandIn().pointApp()
        RuntimeConfig.clear(AppHost.app)
        TvInputStandIn.install()
    }

    @After
    fun stop() {
        started.forEach { it.close() }
        platform.close()
    }

    /** Starts the app as the launcher does and lets the splash pass. */
    fun start(ethernet: Boolean = false): ActivityScenario<MainActivity> {
        if (ethernet) AppHost.ethernetUp()
        return AppHost.launch().also { started += it; compose.passSplash() }
    }

    /** Clicks as the remote's OK button does, by the node's click action (TV layouts may overflow). */
    fun click(text: String) {
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    fun shows(text: String) = compose.onNodeWithText(text).assertExists()
}
