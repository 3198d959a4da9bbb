package com.talronex.tvlauncher.model

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * L-Banner configuration fetched at runtime.
 * Supported forms:
 *  1) { "leftImageUrl": "https://...", "bottomImageUrl": "https://..." }
 *  2) Direct image URL -> used for both sides
 */
data class LBannerSpec(
    val leftImageUrl: String,
    val bottomImageUrl: String,
    val durationSec: Int = 10,
    // Visual tweaks
    val leftWidthDp: Int = 220,
    val bottomHeightDp: Int = 140
) {
    companion object {
        suspend fun fetch(context: Context, url: String): LBannerSpec = withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            try {
                val code = conn.responseCode
                // An error status goes to the fallback below instead of being parsed as a spec.
                val stream = if (code in 200..299) conn.inputStream else throw IOException("HTTP $code")
                val body = BufferedReader(InputStreamReader(stream)).use { it.readText() }

                // Try JSON first
                val j = JSONObject(body)
                val left = j.optString("leftImageUrl", "").ifBlank { null }
                val bottom = j.optString("bottomImageUrl", "").ifBlank { null }
                if (left != null || bottom != null) {
                    LBannerSpec(
                        leftImageUrl = left ?: bottom ?: url,
                        bottomImageUrl = bottom ?: left ?: url
                    )
                } else {
                    // Not JSON object with keys -> treat body as single image URL
                    val u = body.trim()
                    LBannerSpec(leftImageUrl = u, bottomImageUrl = u)
                }
            } catch (e: Exception) {
                // Fallback: treat provided URL as a direct image for both banners
                LBannerSpec(leftImageUrl = url, bottomImageUrl = url)
            } finally {
                try { conn.disconnect() } catch (_: Exception) {}
            }
        }
    }
}
