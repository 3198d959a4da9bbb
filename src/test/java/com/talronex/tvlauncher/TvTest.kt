package com.talronex.tvlauncher

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.talronex.tvlauncher.utils.RuntimeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import stubs.TvInputStandIn
import stubs.TvProviderStandIn
import stubs.TvViewStandIn
import stubs.UsbStorageStandIn
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** TV channels, watching one, the HDMI input and the USB folder. */
class TvTest : AppTest() {

    /**
     * Clearing here means that tuned.last() in a test can only come from a tune made in that same
     * test.
     */
    @Before
    fun clearTuner() = TvViewStandIn.tuned.clear()

    /** The screen's texts in tree order. */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * The banner is detected by the content description of its left image; an empty match means it
     * is hidden.
     */
    private fun bannerShows() = compose.onAllNodesWithContentDescription("L-Banner Left").fetchSemanticsNodes().isNotEmpty()

    /** The list's rows are these, in this order. */
    private fun assertListOrder(vararg titles: String) = assertEquals(titles.toList(), texts().filter { it in titles })

    private fun openWatchMenu(item: String): ActivityScenario<MainActivity> = start(ethernet = true).also {
        click("Watch")
        click(item)
    }

    @Test
    fun channelsFromTheProviderInNumberOrder_andWatchTunesTheChannel() {
        val provider = TvProviderStandIn.install()
        val tvUri = TvContract.Channels.CONTENT_URI
        provider.insert(tvUri, TvProviderStandIn.channel("5", "Sitel"))
        val mrt = provider.insert(tvUri, TvProviderStandIn.channel("1", "MRT 1", inputId = "com.example.dtv/.Cable"))
        // A blank number with a null name is still a channel: it counts toward the 3, and its row
        // shows "—".
        provider.insert(tvUri, TvProviderStandIn.channel("", null))
        openWatchMenu("TV")
        AppHost.awaitMain { RuntimeConfig.manifest != null }

        compose.waitUntil(5_000) { "Пронајдени канали: 3" in texts() }
        // Text order of display_number puts the blank number first.
        assertListOrder("—", "1  MRT 1", "5  Sitel")
        // Watch is chosen by its sibling text, so the click lands in MRT 1's row however many
        // Watch buttons there are.
        compose.onNode(hasText("Watch") and hasAnySibling(hasText("1  MRT 1"))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // mrt ends in "2", so the expected pair is the Cable input with channel URI 2. This checks
        // both the input id and the channel id.
        assertEquals("com.example.dtv/.Cable" to TvContract.buildChannelUri(mrt.lastPathSegment!!.toLong()), TvViewStandIn.tuned.last())

        compose.waitUntil(5_000) { bannerShows() }
        // The banner is on the Compose clock here; after 10.5 s it must be gone.
        compose.mainClock.advanceTimeBy(10_500)
        assertFalse(bannerShows())
        click("Back")
        shows("TV (Antenna)")
    }

    @Test
    fun hdmiTunesTheFirstConnectedHdmiInput_andItsBannerShowsForItsDuration() {
        // The tuner comes first and Hdmi1 reports disconnected, so the first connected HDMI input
        // is Hdmi2.
        TvInputStandIn.install(
            "com.example.dtv/.TunerInput" to TvInputInfo.TYPE_TUNER, "com.example.hdmi/.Hdmi1" to TvInputInfo.TYPE_HDMI,
            "com.example.hdmi/.Hdmi2" to TvInputInfo.TYPE_HDMI, disconnected = setOf("com.example.hdmi/.Hdmi1")
        )
        start(ethernet = true)
        AppHost.awaitMain { RuntimeConfig.manifest != null }
        click("Watch")
        click("HDMI")

        // An HDMI input is tuned with Uri.EMPTY rather than a channel URI.
        assertEquals("com.example.hdmi/.Hdmi2" to Uri.EMPTY, TvViewStandIn.tuned.last())
        // The unavailable message must not appear when a connected HDMI input exists.
        compose.onNodeWithText("HDMI-IN не е достапен на овој уред.").assertDoesNotExist()
        compose.waitUntil(5_000) { bannerShows() }
        // The controller's cycle runs on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_500))
        // Lets Compose redraw after the looper's clock moved.
        compose.waitForIdle()
        assertFalse(bannerShows())
        click("Назад")
        shows("YouTube")
    }

    @Test
    fun emptyProviderShowsLoadingWhileQueried_thenTheScanHint() {
        TvProviderStandIn.install()
        // install() resets held to null, so the latch has to be set after it. The provider's query
        // then blocks for up to 5 s, or until countDown.
        val held = CountDownLatch(1).also { TvProviderStandIn.held = it }
        openWatchMenu("TV")
        shows("Loading…")
        // Releasing the query returns an empty cursor, which must replace the loading text with
        // the scan hint.
        held.countDown()
        compose.waitUntil(5_000) { "Clean во системската ТВ база. Прво пушти Channel Scan (DVB-T/C) преку системската TV/DTV апликација." in texts() }
    }

    @Test
    fun scanActivityThatRefusesTheStartIsReportedAsNotOpened() {
        val scan = ComponentName("com.droidlogic.tvinput", "com.droidlogic.dtvkit.settings.ScanActivity")
        // Registering the activity makes it resolvable, so the function goes as far as trying to
        // start it.
        shadowOf(AppHost.app.packageManager).addActivityIfNotPresent(scan)
        val notExported = object : ContextWrapper(AppHost.app) {
            override fun startActivity(intent: Intent) = throw SecurityException("not exported")
        }
        // The function is reached by reflection on its file class, with access forced.
        val open = Class.forName("com.talronex.tvlauncher.screens.TvAntennaScreenKt")
            .getDeclaredMethod("openAnyChannelScan", Context::class.java).apply { isAccessible = true }
        // The SecurityException must come back as false. If it escaped, invoke would throw and the
        // test would fail.
        assertEquals(false, open.invoke(null, notExported))
    }

    /**
     * Files and folders are created out of order so that the listing's own ordering is what gets
     * checked.
     */
    private fun usbFolder(): File = Files.createTempDirectory("usb").toFile().apply {
        File(this, "b.txt").writeText("b")
        File(this, "Zed").mkdir()
        File(this, "a.mp4").writeText("a")
        File(this, "Movies").mkdir()
    }

    @Test
    fun usbPickerStartsAtTheVolume_andThePickedFolderIsListedFoldersFirst() {
        UsbStorageStandIn.install(AppHost.app, usbFolder())
        val scenario = openWatchMenu("USB")
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            // The initial URI is the tree of volume 1A2B-3C4D's root, with the colon encoded as
            // %3A.
            assertEquals(
                "content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A",
                picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, android.net.Uri::class.java).toString()
            )
            val tree = DocumentsContract.buildTreeDocumentUri(UsbStorageStandIn.AUTHORITY, "1A2B-3C4D:")
            // Feeds the tree URI back as the picker's result, as if the user had chosen the volume
            // root.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        compose.waitUntil(5_000) { texts().contains("Selected: 4 items") }
        // Folders come first, then files, each alphabetical: Movies, Zed, a.mp4, b.txt.
        assertListOrder("Movies", "Zed", "a.mp4", "b.txt")
        shows("USB drive • uuid=1A2B-3C4D • state=mounted")
    }

    @Test
    fun cancelledPickShowsNoUsb() {
        UsbStorageStandIn.install(AppHost.app, usbFolder())
        openWatchMenu("USB").onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // A cancel returns null data, which must end in the no-USB text.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        }
        compose.waitForIdle()
        shows("No USB Detected")
    }

    @Test
    fun onlyARemovableMountedVolumeWithUuidIsGuessed() {
        val storage = shadowOf(AppHost.app.getSystemService(Context.STORAGE_SERVICE) as StorageManager)
        val dir = usbFolder()
        // All volumes share one directory; they differ only in removable, state and UUID.
        fun volume(id: String, state: String) = StorageVolumeBuilder(id, dir, id, Process.myUserHandle(), state)
        // Each volume fails exactly one condition: not removable, unmounted, or without a UUID.
        storage.addStorageVolume(volume("internal", "mounted").setIsRemovable(false).setFsUuid("1111-2222").build())
        storage.addStorageVolume(volume("ejected", "unmounted").setIsRemovable(true).setFsUuid("3333-4444").build())
        storage.addStorageVolume(volume("no-uuid", "mounted").setIsRemovable(true).setFsUuid(null).build())
        // With no qualifying volume, no picker may be started at all.
        openWatchMenu("USB").onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
        shows("No USB Detected")
    }
}
