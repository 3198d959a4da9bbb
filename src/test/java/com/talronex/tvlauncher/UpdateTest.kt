package com.talronex.tvlauncher

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The app update offered by the platform: dialog, download, install or unknown-sources first. */
class UpdateTest : AppTest() {

    @Before
    fun offerNewerVersion() {
        // Clears dialogs left by earlier tests, so the latest dialog belongs to this one.
        ShadowAlertDialog.reset()
        // FileProvider keeps its roots in a static cache, while Robolectric gives each test a new data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        platform.offeredVersion = JSONObject(File("stubs/platform/version.json").readText().replace("{{base}}", platform.base))
            .put("version_code", 29).put("version_name", "1.1.5").put("changelog", "Faster channel list.")
    }

    private fun dialog(): AlertDialog {
        AppHost.awaitMain { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * The !! fails the test when the dialog lacks the view.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun nextStarted(scenario: ActivityScenario<MainActivity>): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so successive calls yield successive
        // starts.
        AppHost.awaitMain { scenario.onActivity { intent = shadowOf(it).nextStartedActivity }; intent != null }
        return intent!!
    }

    @Test
    fun newerVersionShowsTheDialogAndUpdateInstallsTheDownload() {
        // With install permission already granted, Update goes straight to the installer.
        shadowOf(AppHost.app.packageManager).setCanRequestPackageInstalls(true)
        val scenario = start()
        val dialog = dialog()
        assertTrue(dialog.text(R.id.tvVersion).contains("1.1.5"))
        assertEquals("Faster channel list.", dialog.text(R.id.tvChangelog))
        dialog.findViewById<TextView>(R.id.btnUpdate)!!.performClick()

        val install = nextStarted(scenario)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file name carries the offered version code, 29, under the FileProvider's updates
        // path.
        assertEquals(Uri.parse("content://com.talronex.tvlauncher.fileprovider/updates/update-29.apk"), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(AppHost.app.cacheDir, "updates/update-29.apk")
        assertArrayEquals(File("stubs/platform/update.apk").readBytes(), apk.readBytes())
    }

    @Test
    fun withoutInstallPermissionUnknownSourcesComeFirstThenInstallOnResume() {
        val scenario = start()
        dialog().findViewById<TextView>(R.id.btnUpdate)!!.performClick()
        val settings = nextStarted(scenario)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.talronex.tvlauncher"), settings.data)

        // STARTED then RESUMED simulates returning from settings. Still without permission,
        // nothing may be started.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }

        shadowOf(AppHost.app.packageManager).setCanRequestPackageInstalls(true)
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Once permission is granted, the next resume starts the install.
        assertEquals(Intent.ACTION_VIEW, nextStarted(scenario).action)
    }

    @Test
    fun laterClosesTheDialog() {
        start()
        val dialog = dialog()
        dialog.findViewById<TextView>(R.id.btnLater)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun sameVersionShowsNothing() {
        // Offering the build's own version code must not show a dialog.
        platform.offeredVersion.put("version_code", BuildConfig.VERSION_CODE)
        start()
        AppHost.awaitMain { com.talronex.tvlauncher.utils.RuntimeConfig.manifest != null }
        // Runs pending main-looper work, so a dialog that would appear after the manifest has had
        // its chance.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
