/*
 * Checks the Wi-Fi screen and tryConnectAuto against Robolectric's WifiManager and
 * ConnectivityManager shadows. Scan results are injected, then announced with a broadcast. Rows
 * and dialogs are driven through Compose, and each connection attempt is read back via requestFor
 * as the WifiNetworkSpecifier the app filed and the callback registered with it. Tests answer that
 * callback themselves (available or unavailable) to reach the success or failure text.
 */
package com.talronex.tvlauncher

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.talronex.tvlauncher.screens.tryConnectAuto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowWifiManager

/** The Wi-Fi screen: permission, scan, rows, connecting with the typed password. */
@OptIn(ExperimentalCoroutinesApi::class)
class WifiTest : AppTest() {
    /**
     * Fetched on each access from the app context, so it always matches the service the app itself
     * gets.
     */
    private val wifi get() = AppHost.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivity get() = AppHost.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Signal level and frequency are fixed; the shown signal is set through ShadowWifiManager
     * instead.
     */
    private fun network(ssid: String, caps: String, bssid: String) = ScanResult().apply {
        SSID = ssid; BSSID = bssid; capabilities = caps; level = -50; frequency = 2412
    }

    /** The Wi-Fi request the app filed for [ssid], with the callback that answers it. */
    private fun requestFor(ssid: String): Pair<WifiNetworkSpecifier, ConnectivityManager.NetworkCallback> {
        // The shadow keeps registered callbacks in a static map keyed by callback, whose private
        // registration holds the NetworkRequest.
        val field = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").apply { isAccessible = true }
        // Every registered request must carry a WifiNetworkSpecifier, or the cast fails. single()
        // fails unless exactly one request matches the SSID, so each SSID may be requested once
        // per test.
        return (field.get(null) as Map<*, *>).entries.map { (callback, registration) ->
            val request = registration!!.javaClass.getDeclaredField("request").apply { isAccessible = true }.get(registration) as NetworkRequest
            request.networkSpecifier as WifiNetworkSpecifier to callback as ConnectivityManager.NetworkCallback
        }.single { it.first.ssidPatternMatcher.path == ssid }
    }

    private fun openWifi() = start().also { click("Open Wi-Fi") }

    private fun clickInDialog(text: String) {
        // Restricting to dialog descendants keeps the rows' Connect buttons from matching.
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Indexes the dialog's text fields in tree order; in the manual dialog, 0 is the SSID and 1
     * the password.
     */
    private fun typeInDialog(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index].performTextInput(text)

    @Test
    fun scanListsOneRowPerNamedNetwork_andRowsShowSecurityAndSignal() {
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // With the level at 0.5, rows are expected to show 2/5.
        ShadowWifiManager.setSignalLevelInPercent(0.5f)
        openWifi()
        shows("No networks found. Try scanning or add manually.")
        // Includes two Home entries with different BSSIDs and one nameless network, to test
        // merging and dropping.
        shadowOf(wifi).setScanResults(listOf(
            network("Home", "[WPA2-PSK-CCMP][ESS]", "aa:00:00:00:00:01"),
            network("Home", "[WPA2-PSK-CCMP][ESS]", "aa:00:00:00:00:02"),
            network("", "[ESS]", "aa:00:00:00:00:03"),
            network("Old", "[WEP][ESS]", "aa:00:00:00:00:04"),
            network("Cafe", "[ESS]", "aa:00:00:00:00:05"),
        ))
        AppHost.app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        compose.waitForIdle()
        // Home appears once and Old counts as secured, giving 2 secured rows.
        assertEquals(2, compose.onAllNodesWithText("Signal: 2/5 • Secured").fetchSemanticsNodes().size)
        shows("Old")
        // The exact text (not a substring) matches only Cafe, the open network.
        assertEquals(1, compose.onAllNodesWithText("Signal: 2/5").fetchSemanticsNodes().size)
        // Home, Old and Cafe give 3 rows; the blank SSID gets none and the duplicate Home adds
        // none.
        assertEquals(3, compose.onAllNodesWithText("Connect").fetchSemanticsNodes().size)
    }

    @Test
    fun openNetworkConnectsAtOnce_securedOnesAskForThePassword() {
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        shadowOf(wifi).setScanResults(listOf(
            network("Cafe", "[ESS]", "aa:00:00:00:00:05"),
            network("Home", "[WPA2-PSK-CCMP][ESS]", "aa:00:00:00:00:01"),
            network("Lab", "[RSN-SAE-CCMP][ESS]", "aa:00:00:00:00:06"),
        ))
        openWifi()
        // Row 0 is expected to be Cafe, which connects without asking for a password.
        compose.onAllNodesWithText("Connect")[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        val (open, openCallback) = requestFor("Cafe")
        assertNull(open.wifiConfiguration.preSharedKey)
        // The callback is answered by hand with the shadow's active network, standing for a
        // successful join.
        openCallback.onAvailable(connectivity.activeNetwork!!)
        compose.waitForIdle()
        shows("Requested connection to Cafe")

        compose.onAllNodesWithText("Connect")[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        shows("Connect to Home")
        typeInDialog(0, "secret123")
        clickInDialog("Connect")
        val (secured, securedCallback) = requestFor("Home")
        // The password reaches the specifier wrapped in double quotes.
        assertEquals("\"secret123\"", secured.wifiConfiguration.preSharedKey)
        // Simulates a failed join, which must surface the failure text.
        securedCallback.onUnavailable()
        compose.waitForIdle()
        shows("Failed to connect to Home")

        compose.onAllNodesWithText("Connect")[2].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // An SAE network also asks for a password.
        shows("Connect to Lab")
    }

    @Test
    fun manualNetworkIsRequestedWithItsPassword() {
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        openWifi()
        click("Add network manually")
        typeInDialog(0, "Office")
        typeInDialog(1, "pass-word-1")
        clickInDialog("Connect")
        val (spec, _) = requestFor("Office")
        assertEquals("\"pass-word-1\"", spec.wifiConfiguration.preSharedKey)
        assertTrue(spec.wifiConfiguration.isSecurityType(WifiConfiguration.SECURITY_TYPE_PSK))
        // The dialog must close once Connect has filed the request.
        compose.onNode(isDialog()).assertDoesNotExist()
    }

    @Test
    fun deniedPermissionSaysSo_andBackReturns() {
        openWifi().onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            // Delivers a denial directly for whichever permission the screen last requested.
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForIdle()
        shows("Permission required to scan Wi-Fi.")
        shows("Grant Wi-Fi permissions to list networks.")
        click("Back")
        shows("No detected LAN cable.")
    }

    @Test
    fun tryConnectAutoPicksTheSecurityFromCapabilities() {
        // Unconfined runs the call eagerly up to its first suspension, so the request is filed
        // before async returns.
        fun connect(ssid: String, password: String?, caps: String) = CoroutineScope(Dispatchers.Unconfined).async {
            tryConnectAuto(AppHost.app, connectivity, wifi, ssid, password, caps)
        }
        val open = connect("Cafe", null, "[ESS]")
        requestFor("Cafe").let { (spec, callback) ->
            assertTrue(spec.wifiConfiguration.isSecurityType(WifiConfiguration.SECURITY_TYPE_OPEN))
            callback.onAvailable(connectivity.activeNetwork!!)
        }
        // getCompleted throws if the call is still waiting. Answering the callback must therefore
        // have finished it with true.
        assertTrue(open.getCompleted())

        // These two are never answered; only the security type of their requests is checked.
        connect("Home", "pw123456", "[WPA2-PSK-CCMP][ESS]")
        assertTrue(requestFor("Home").first.wifiConfiguration.isSecurityType(WifiConfiguration.SECURITY_TYPE_PSK))
        connect("Lab", "pw123456", "[RSN-SAE-CCMP][ESS]")
        assertTrue(requestFor("Lab").first.wifiConfiguration.isSecurityType(WifiConfiguration.SECURITY_TYPE_SAE))

        val wep = connect("Old", "12345", "[WEP][ESS]")
        // WEP completes at once with true and is added as a network suggestion, not a request.
        assertTrue(wep.getCompleted())
        assertEquals("Old", wifi.networkSuggestions.single().ssid)

        // A blank SSID must finish immediately with false, since getCompleted would throw on a
        // call still pending.
        assertFalse(connect(" ", "pw", "[ESS]").getCompleted())
    }
}
