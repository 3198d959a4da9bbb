package com.talronex.tvlauncher.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

/**
 * Resolves platform-level URLs from /platform/meta and caches the result in-memory.
 *
 * - Call [fetchPlatformMeta] to get base + asset prefix
 * - Use [buildAssetUrl] to turn a relative uploads path into a fully qualified URL
 *
 * Threading:
 *   - [fetchPlatformMeta] is suspending and runs I/O on Dispatchers.IO
 *   - Cache is a simple thread-safe holder based on [AtomicReference]
 */
object PlatformUrlResolver {

    private val cachedMeta = AtomicReference<Pair<Long, PlatformMeta>?>(null)

    /**
     * Fetch /platform/meta and return a canonical [PlatformMeta].
     * Caches result in memory based on `expires_in` (seconds). If unavailable, a default of 1h is used.
     *
     * @param apiBase Base URL that points at your client's /api (e.g., "https://pos.example/api")
     * @throws IllegalStateException if meta cannot be parsed or server returns non-2xx
     */
    suspend fun fetchPlatformMeta(apiBase: String): PlatformMeta = withContext(Dispatchers.IO) {
        // 1) Return cached value if valid
        val now = System.currentTimeMillis()
        cachedMeta.get()?.let { (expiry, meta) ->
            if (now < expiry) return@withContext meta
        }

        // 2) Hit /platform/meta
        val url = URL(joinPaths(apiBase, "platform/meta"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            requestMethod = "GET"
        }

        val code = conn.responseCode
        val body = try {
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.use { BufferedReader(InputStreamReader(it)).readText() }.orEmpty()
        } finally {
            conn.disconnect()
        }

        if (code !in 200..299) {
            throw IllegalStateException("Platform meta request failed (${code}): ${body.take(200)}")
        }

        val json = try {
            JSONObject(body)
        } catch (ex: Exception) {
            throw IllegalStateException("Invalid platform meta JSON: ${ex.message}")
        }

        val platformBase = json.optString("platform_base_url").ifBlank { null }
            ?: throw IllegalStateException("platform_base_url missing or empty")
        val assetPrefix = json.optString("asset_prefix").ifBlank { "/platform/public/uploads" }
        val expiresIn = json.optLong("expires_in", 3600L).takeIf { it > 0L } ?: 3600L

        val meta = PlatformMeta(
            platformBaseUrl = platformBase,
            assetPrefix = assetPrefix,
            expiresInSeconds = expiresIn
        )
        cachedMeta.set(Pair(now + expiresIn * 1000L, meta))
        meta
    }

    /**
     * Build a fully-qualified asset URL from a server-relative uploads path.
     * Trims slashes to avoid duplication.
     *
     * Example:
     *   meta.platformBaseUrl = "https://pos.example"
     *   meta.assetPrefix     = "/platform/public/uploads"
     *   relativePath         = "banners/promo.jpg"
     *   => "https://pos.example/platform/public/uploads/banners/promo.jpg"
     */
    fun buildAssetUrl(meta: PlatformMeta, relativePath: String): String {
        val base = meta.platformBaseUrl.trimEnd('/')
        val prefix = meta.assetPrefix.trim('/')
        val rel = relativePath.trim('/')
        return "$base/$prefix/$rel"
    }

    // --- internals ------------------------------------------------------------

    private fun joinPaths(a: String, b: String): String {
        val aa = a.trimEnd('/')
        val bb = b.trimStart('/')
        return "$aa/$bb"
    }
}
