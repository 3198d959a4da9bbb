package com.talronex.tvlauncher

import android.content.Context
import android.os.Looper
import com.talronex.tvlauncher.utils.RuntimeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Pairing, tokens, rules and manifest kept across starts, and the heartbeat. */
class PlatformTest : AppTest() {

    @Test
    fun firstStartPairsAndFetches_secondStartRestoresWithoutPairing() {
        val first = start()
        AppHost.awaitMain { RuntimeConfig.manifest != null }
        first.close()
        val ssaid = RuntimeConfig.ssaid!!
        assertEquals(listOf(ssaid), platform.pairedSsaids)
        assertEquals("127.0.0.1", RuntimeConfig.publicIp)
        assertEquals(60, RuntimeConfig.rules!!.getInt("heartbeat_interval_sec"))
        assertEquals(
            "${platform.base}/uploads/banner.json",
            RuntimeConfig.manifest!!.getJSONArray("creatives").getJSONObject(0).getString("url")
        )
        val stored = AppHost.app.getSharedPreferences("runtime_config_prefs", Context.MODE_PRIVATE)
        assertEquals(RuntimeConfig.jwt, stored.getString("jwt", null))
        assertEquals(RuntimeConfig.manifest.toString(), stored.getString("manifest_json", null))

        val jwt = RuntimeConfig.jwt
        start()
        AppHost.awaitMain { RuntimeConfig.ssaid != null }
        assertEquals(listOf(ssaid), platform.pairedSsaids)
        assertEquals(jwt, RuntimeConfig.jwt)
    }

    @Test
    fun expiredJwtIsRefreshedBeforeRulesAndManifest() {
        platform.tokenLifetimeSec = -1
        val first = start()
        AppHost.awaitMain { logged("[RuntimeConfig.sanity]") == 1 }
        first.close()
        val expired = RuntimeConfig.jwt
        assertNull(RuntimeConfig.rules)

        platform.tokenLifetimeSec = 3600
        start()
        AppHost.awaitMain { RuntimeConfig.manifest != null }
        assertNotEquals(expired, RuntimeConfig.jwt)
        assertEquals(1, platform.pairedSsaids.size)
        assertEquals(60, RuntimeConfig.rules!!.getInt("heartbeat_interval_sec"))
    }

    @Test
    fun unreachablePlatformEndsTheInitAndTheAppRuns() {
        platform.close()
        start()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(RuntimeConfig.jwt)
        assertNull(RuntimeConfig.rules)
        shows("No detected LAN cable.")
    }

    @Test
    fun heartbeatReachesThePlatformEveryMinuteAndEveryTenthChecksForUpdates() {
        start()
        val beatsDone = { logged("[MainActivity.heartbeat] Heartbeat ") }
        // The first beat leaves at once, racing the pairing; the minutes are counted after it.
        AppHost.awaitMain { logged("[RuntimeConfig.sanity]") == 1 && beatsDone() == 1 }
        val recorded = platform.beats.size
        repeat(9) { minute ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            AppHost.awaitMain { beatsDone() == minute + 2 }
        }
        assertEquals(recorded + 9, platform.beats.size)
        assertEquals(RuntimeConfig.ssaid, platform.beats.last().getString("ssaid"))
        // onCreate checked once; the tenth beat checks again.
        AppHost.awaitMain { logged("[UpdateManager.checkForUpdate] offered=") == 2 }
    }
}
