package com.talronex.tvlauncher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import com.talronex.tvlauncher.controllers.BannerController
import com.talronex.tvlauncher.model.LBannerSpec
import com.talronex.tvlauncher.net.PlatformUrlResolver
import com.talronex.tvlauncher.utils.ApiClient
import com.talronex.tvlauncher.utils.RuntimeConfig
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** The L-banner, YouTube, PlatformUrlResolver and the manifest's banner URL. */
class BannerTest : AppTest() {
    private val api get() = platform.base + BuildConfig.API

    private fun pairAndFetchManifest() = runBlocking {
        RuntimeConfig.getOrInitSsaid(AppHost.app)
        ApiClient.pairDevice(AppHost.app)
        ApiClient.manifest(AppHost.app)
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun controllerLoadsTheCreativeAndCyclesTheBannerWithMargins() {
        pairAndFetchManifest()
        val margins = mutableListOf<Pair<Int, Int>>()
        val controller = BannerController("http://unused.example")
        controller.addCallback { _, left, bottom -> margins += left to bottom }
        controller.start(AppHost.app, WebView(AppHost.app), restoreDelaySec = 5)
        AppHost.awaitMain { controller.visible }
        assertEquals("${platform.base}/uploads/left.png", controller.spec.leftImageUrl)
        assertEquals("${platform.base}/uploads/bottom.png", controller.spec.bottomImageUrl)
        assertEquals(440 to 280, margins.last())

        idle(10)
        assertFalse(controller.visible)
        assertEquals(0 to 0, margins.last())
        idle(5)
        assertTrue(controller.visible)

        controller.cancel()
        idle(60)
        assertFalse(controller.visible)
    }

    @Test
    fun specIsReadAsJsonOrAsADirectImageUrl() = runBlocking {
        val json = LBannerSpec.fetch(AppHost.app, "${platform.base}/uploads/banner.json")
        assertEquals("${platform.base}/uploads/left.png" to "${platform.base}/uploads/bottom.png", json.leftImageUrl to json.bottomImageUrl)
        val image = "${platform.base}/uploads/left.png"
        assertEquals(LBannerSpec(image, image), LBannerSpec.fetch(AppHost.app, image))
        val unreachable = "http://127.0.0.1:1/banner.json"
        assertEquals(LBannerSpec(unreachable, unreachable), LBannerSpec.fetch(AppHost.app, unreachable))
    }

    @Test
    fun bannerUrlFromManifestJoinsRelativePathsAndKeepsAbsoluteOnes() {
        fun urlFor(creatives: JSONArray?): String? {
            RuntimeConfig.updateManifest(AppHost.app, JSONObject().apply { creatives?.let { put("creatives", it) } })
            return RuntimeConfig.bannerUrlFromManifest("http://host/api/")
        }
        fun creative(url: String) = JSONArray().put(JSONObject().put("url", url))
        assertEquals("http://host/api/img/a.png", urlFor(creative("img/a.png")))
        assertEquals("http://host/api/img/a.png", urlFor(creative("/img/a.png")))
        assertEquals("https://cdn.example/a.png", urlFor(creative("https://cdn.example/a.png")))
        assertNull(urlFor(null))
        assertNull(urlFor(JSONArray()))
        assertNull(urlFor(JSONArray().put("not an object")))
        assertNull(urlFor(creative("")))
    }

    /** The resolver's cache is static and outlives the stand-in of an earlier test. */
    private fun clearMetaCache() {
        val cache = PlatformUrlResolver::class.java.getDeclaredField("cachedMeta").apply { isAccessible = true }
        (cache.get(PlatformUrlResolver) as AtomicReference<*>).set(null)
    }

    @Test
    fun platformMetaIsFetchedCachedUntilItExpiresAndBuildsAssetUrls() = runBlocking {
        clearMetaCache()
        platform.metaLifetimeSec = 1
        val meta = PlatformUrlResolver.fetchPlatformMeta(api)
        assertEquals(platform.base, meta.platformBaseUrl)
        val asset = PlatformUrlResolver.buildAssetUrl(meta, "/left.png")
        assertEquals("${platform.base}/uploads/left.png", asset)
        assertTrue(URL(asset).readBytes().isNotEmpty())

        platform.close()
        assertEquals(meta, PlatformUrlResolver.fetchPlatformMeta(api))
        Thread.sleep(1_100)
        assertTrue(runCatching { PlatformUrlResolver.fetchPlatformMeta(api) }.isFailure)
    }

    @Test
    fun platformMetaErrorsAreReported() {
        // No context answers there (404); app/version answers JSON without platform_base_url.
        for (apiBase in listOf("${platform.base}/nowhere", "$api/app/version")) {
            clearMetaCache()
            val failure = runCatching { runBlocking { PlatformUrlResolver.fetchPlatformMeta(apiBase) } }.exceptionOrNull()
            assertTrue(failure is IllegalStateException)
        }
    }

    private fun webView(scenario: ActivityScenario<MainActivity>): WebView {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var found: WebView? = null
        scenario.onActivity { found = find(it.window.decorView) }
        return found!!
    }

    @Test
    fun youTubeLoadsTheStartUrl_reinjectsMarginsWithTheBanner_andBackWalksHistoryFirst() {
        val scenario = start(ethernet = true)
        AppHost.awaitMain { RuntimeConfig.manifest != null }
        click("Watch")
        click("YouTube")
        val web = webView(scenario)
        assertEquals("https://m.youtube.com/", shadowOf(web).lastLoadedUrl)
        AppHost.awaitMain { shadowOf(web).lastEvaluatedJavascript?.contains("marginLeft = '440px'") == true }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("marginBottom = '280px'"))

        shadowOf(web).setCanGoBack(true)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        shows("USB")
    }
}
