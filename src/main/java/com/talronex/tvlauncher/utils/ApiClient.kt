package com.talronex.tvlauncher.utils

import android.content.Context
import android.util.Log
import com.talronex.tvlauncher.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the platform's device API. Each call hands the platform's JSON answer to RuntimeConfig;
 * a failed call is logged and leaves RuntimeConfig as it was.
 */
object ApiClient {

    /**
     * BuildConfig.PLATFORM + BuildConfig.API. The system property "tvlauncher.platform" points the
     * app at another platform host (a run on a development machine).
     */
    private fun apiBase(): String =
        System.getProperty("tvlauncher.platform", BuildConfig.PLATFORM).trimEnd('/') + BuildConfig.API

    /** Pairs this device by its ssaid; true once the platform has issued a jwt. */
    suspend fun pairDevice(ctx: Context): Boolean {
        val answer = requestOrNull("POST", "device/pair", JSONObject().put("ssaid", RuntimeConfig.ssaid))
            ?: return false
        RuntimeConfig.updateFromPair(ctx, answer)
        return !RuntimeConfig.jwt.isNullOrBlank()
    }

    /** Trades the stored refresh token for a new jwt. */
    suspend fun refresh(ctx: Context) {
        requestOrNull("POST", "device/refresh", JSONObject().put("refresh_token", RuntimeConfig.refreshToken))
            ?.let { RuntimeConfig.updateFromRefresh(ctx, it) }
    }

    suspend fun rules(ctx: Context) {
        requestOrNull("GET", "device/rules")?.let { RuntimeConfig.updateRules(ctx, it) }
    }

    suspend fun manifest(ctx: Context) {
        requestOrNull("GET", "device/manifest")?.let { RuntimeConfig.updateManifest(ctx, it) }
    }

    /** Throws when the beat is refused or unreachable; the heartbeat loop logs that and goes on. */
    suspend fun heartbeat(ctx: Context) {
        request(
            "POST",
            "device/heartbeat",
            JSONObject()
                .put("ssaid", RuntimeConfig.getOrInitSsaid(ctx))
                .put("version_code", BuildConfig.VERSION_CODE)
        )
    }

    /**
     * One JSON call to the platform, with the jwt as a bearer token once there is one. Throws
     * IOException for a failed connection or a non-2xx answer.
     */
    internal suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = URL("${apiBase()}/$path").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                RuntimeConfig.jwt?.takeIf { it.isNotBlank() }
                    ?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) throw IOException("$method $path failed ($code): ${text.take(200)}")
                JSONObject(text.ifBlank { "{}" })
            } finally {
                conn.disconnect()
            }
        }

    /** [request], with a failure logged and answered as null. */
    internal suspend fun requestOrNull(method: String, path: String, body: JSONObject? = null): JSONObject? =
        try {
            request(method, path, body)
        } catch (e: IOException) {
            Log.e("TALRONEX", "[ApiClient] ${e.message}")
            null
        } catch (e: JSONException) {
            Log.e("TALRONEX", "[ApiClient] $method $path answered no JSON object: ${e.message}")
            null
        }
}
