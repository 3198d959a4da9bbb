/*
 * Starts the launcher by loading RuntimeConfig and the device SSAID, asking UpdateManager for an
 * update, launching two coroutines on lifecycleScope and then setting the Compose content. The
 * first coroutine runs once, in a fixed order: it pairs when no JWT is stored or refreshes an
 * expired one, then fetches rules and then the manifest, each only while RuntimeConfig still holds
 * null for it. The second sends a heartbeat every minute and rechecks for updates every tenth
 * tick. Both coroutines end when the activity's lifecycle is destroyed, and onResume lets
 * UpdateManager continue a pending install.
 */
package com.talronex.tvlauncher

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.talronex.tvlauncher.ui.theme.AppTheme
import com.talronex.tvlauncher.update.UpdateManager
import com.talronex.tvlauncher.utils.ApiClient
import com.talronex.tvlauncher.utils.RuntimeConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("TALRONEX", "[MainActivity.onCreate] start")

        // Инициализация RuntimeConfig и SSAID
        RuntimeConfig.init(applicationContext)
        RuntimeConfig.getOrInitSsaid(applicationContext)
        // hasJwt only feeds this log line, and the coroutine below reads jwt again for itself.
        val hasJwt = !RuntimeConfig.jwt.isNullOrBlank()
        Log.d(
            "TALRONEX",
            "[MainActivity.onCreate] RuntimeConfig initialized: jwtSet=$hasJwt, expires_at=${RuntimeConfig.expiresAt}, rulesSet=${RuntimeConfig.rules != null}, manifestSet=${RuntimeConfig.manifest != null}"
        )

        // Проверка обновлений
        Log.d(
            "TALRONEX",
            "[MainActivity.onCreate] Checking for app update... (version=1.1.4, code=28)"
        )
        // This check runs once at startup, and the heartbeat loop repeats it every tenth tick.
        UpdateManager.checkForUpdate(this)

        // ИНИЦИАЛИЗАЦИЯ: pair (если нет JWT) -> refresh (если истёк) -> rules -> manifest
        lifecycleScope.launch {
            val ctx = applicationContext
            // Captured once. expiresAt is compared in epoch seconds, and a value equal to now
            // counts as expired.
            val nowSec = System.currentTimeMillis() / 1000
            // Pairing and refreshing exclude each other: a stored but expired JWT is refreshed and
            // never re-paired, and an unexpired one skips both.
            if (RuntimeConfig.jwt.isNullOrBlank()) {
                Log.d("TALRONEX", "[MainActivity.onCreate] No JWT, pairing device (sequential)")
                val pairOk = ApiClient.pairDevice(ctx)
                Log.d("TALRONEX", "[MainActivity.onCreate] Pairing result=$pairOk")
                // Если не удалось спариться — не идём дальше
                if (!pairOk) return@launch
            } else if (RuntimeConfig.expiresAt <= nowSec) {
                Log.d("TALRONEX", "[MainActivity.onCreate] JWT expired, refreshing (sequential)")
                // The refresh result is not checked, so rules and the manifest are still requested
                // afterwards.
                ApiClient.refresh(ctx)
            }

            // После авторизации: скачиваем правила
            if (RuntimeConfig.rules == null) {
                Log.d("TALRONEX", "[MainActivity.onCreate] Rules empty, fetching (after auth)")
                // This step is skipped whenever rules is already non-null, so this path never
                // refetches them.
                ApiClient.rules(ctx)
            }

            // Только после rules — получаем manifest
            if (RuntimeConfig.manifest == null) {
                Log.d("TALRONEX", "[MainActivity.onCreate] Manifest null, fetching (after rules)")
                ApiClient.manifest(ctx)
            }

            // Show final state for sanity
            Log.d(
                "TALRONEX",
                "[RuntimeConfig.sanity] publicIp=${RuntimeConfig.publicIp} ssaid=${RuntimeConfig.ssaid} rules=${RuntimeConfig.rules} manifest=${RuntimeConfig.manifest} jwt=${if (RuntimeConfig.jwt.isNullOrBlank()) "<unset>" else "<set>"} refresh=${if (RuntimeConfig.refreshToken.isNullOrBlank()) "<unset>" else "<set>"}"
            )
        }

        // Heartbeat каждую минуту
        lifecycleScope.launch {
            val intervalMs = 60_000L
            Log.d("TALRONEX", "[MainActivity.heartbeat] Starting heartbeats...")
            var tick = 0
            // The loop has no exit of its own; it stops only when lifecycleScope is cancelled,
            // which takes effect at a suspension point such as delay.
            while (true) {
                try {
                    Log.d("TALRONEX", "[MainActivity.heartbeat] Sending heartbeat...")
                    ApiClient.heartbeat(applicationContext)
                    // The logged value is now plus the interval in epoch seconds, for example
                    // (1,000,000,000 ms + 60,000 ms) / 1000 = 1,000,060 s.
                    val nextEpochSec = (System.currentTimeMillis() + intervalMs) / 1000
                    Log.d(
                        "TALRONEX",
                        "[MainActivity.heartbeat] Heartbeat sent successfully. Next at=$nextEpochSec s"
                    )
                } catch (e: Exception) {
                    // A failed heartbeat is only logged, the loop keeps going and tick still
                    // advances.
                    Log.e("TALRONEX", "[MainActivity.heartbeat] Heartbeat failed: ${e.message}")
                }

                // tick counts attempts whether or not they succeed, so the update check runs on
                // ticks 10, 20 and so on, about every ten minutes, and never on the first pass.
                tick++
                if (tick % 10 == 0) {
                    Log.d("TALRONEX", "[MainActivity.heartbeat] Periodic update check...")
                    UpdateManager.checkForUpdate(this@MainActivity)
                }
                delay(intervalMs)
            }
        }

        setContent {
            AppTheme {
                MainNavHost(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so a pending install can continue whenever the user returns
        // to the activity.
        UpdateManager.resumePendingInstallIfPossible(this)
    }
}
