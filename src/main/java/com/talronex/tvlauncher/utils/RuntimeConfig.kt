/*
 * Keeps the platform session (jwt, expiry, ssaid, refresh token) and the rules and manifest JSON
 * in one in-memory singleton, mirrored to private SharedPreferences. init loads stored values at
 * startup; until it runs, every field holds its null or 0 default. Each update method changes
 * fields and then calls persist, which rewrites the whole set. publicIp stays in memory only:
 * persist never writes it and init never reads it. bannerUrlFromManifest reads the current
 * manifest snapshot and builds an absolute banner address.
 */
package com.talronex.tvlauncher.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

/**
 * Хранит runtime-данные, полученные с платформы (jwt, expires_at, ssaid, refresh_token, rules, manifest).
 * Сохраняет их в SharedPreferences с именем "runtime_config_prefs".
 */
object RuntimeConfig {
    private const val PREFS_NAME = "runtime_config_prefs"
    private const val KEY_JWT = "jwt"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_SSAID = "ssaid"
    private const val KEY_RULES = "rules_json"
    private const val KEY_MANIFEST = "manifest_json"

    @Volatile
    var jwt: String? = null
        private set

    @Volatile
    var expiresAt: Long = 0L
        private set

    @Volatile
    var ssaid: String? = null
        private set

    @Volatile
    var refreshToken: String? = null
        private set

    @Volatile
    var rules: JSONObject? = null
        private set

    @Volatile
    var manifest: JSONObject? = null
        private set

    @Volatile
    var publicIp: String? = null
        private set

    /** Вызвать при старте — читает значения из SharedPreferences */
    fun init(ctx: Context) {
        val p = prefs(ctx)
        jwt = p.getString(KEY_JWT, null)
        expiresAt = p.getLong(KEY_EXPIRES_AT, 0L)
        ssaid = p.getString(KEY_SSAID, null)
        // The refresh token uses a literal key instead of a constant; it must match the literal in
        // persist.
        refreshToken = p.getString("refresh_token", null)

        // восстановим rules/manifest из json (если сохранены)
        val rulesStr = p.getString(KEY_RULES, null)
        // A missing key leaves the field unchanged. Stored text that no longer parses as JSON sets
        // the field to null instead of throwing.
        if (rulesStr != null) rules = try { JSONObject(rulesStr) } catch (_: Exception) { null }
        val manifestStr = p.getString(KEY_MANIFEST, null)
        if (manifestStr != null) manifest = try { JSONObject(manifestStr) } catch (_: Exception) { null }

        Log.d("TALRONEX","[RuntimeConfig.init] jwtSet=${!jwt.isNullOrBlank()}, expires_at=$expiresAt, ssaidSet=${!ssaid.isNullOrBlank()}, rulesSet=${rules != null}, manifestSet=${manifest != null}")
    }

    /** Обновить из ответа pair ({ jwt, expires_at, public_ip, refresh_token, ssaid }) */
    @Synchronized
    fun updateFromPair(ctx: Context, obj: JSONObject) {
        // publicIp and jwt are always replaced: a blank or missing value becomes null. A missing
        // expires_at becomes 0.
        publicIp = obj.optString("public_ip").takeIf { it.isNotBlank() }
        jwt = obj.optString("jwt").takeIf { it.isNotBlank() }
        expiresAt = obj.optLong("expires_at", 0L)
        // A blank or missing refresh_token or ssaid keeps the previous value, so a pair response
        // without them does not erase them.
        refreshToken = obj.optString("refresh_token").takeIf { it.isNotBlank() } ?: refreshToken
        ssaid = obj.optString("ssaid").takeIf { it.isNotBlank() } ?: ssaid
        persist(ctx)
        Log.d("TALRONEX","[RuntimeConfig.updateFromPair] jwtSet=${!jwt.isNullOrBlank()}, expires_at=$expiresAt, refreshSet=${!refreshToken.isNullOrBlank()}, ssaidSet=${!ssaid.isNullOrBlank()}")
    }

    /** Убедиться, что ssaid инициализирован: если нет — сгенерировать по DeviceUtils */
    @Synchronized
    fun getOrInitSsaid(ctx: Context): String {
        val current = ssaid
        if (!current.isNullOrBlank()) return current
        // Runs only when ssaid is null or blank. The generated id is stored, so later calls return
        // the same value without generating again.
        val generated = DeviceUtils.getDeviceId(ctx)
        ssaid = generated
        persist(ctx)
        Log.d("TALRONEX","[RuntimeConfig.getOrInitSsaid] $ssaid")
        return generated
    }

    /** Обновить после refresh_token */
    @Synchronized
    fun updateFromRefresh(ctx: Context, obj: JSONObject) {
        // Unlike updateFromPair, a missing jwt or expires_at keeps the current value.
        jwt = obj.optString("jwt").takeIf { it.isNotBlank() } ?: jwt
        expiresAt = obj.optLong("expires_at", expiresAt)
        persist(ctx)
        Log.d("TALRONEX","[RuntimeConfig.updateFromRefresh] jwtSet=${!jwt.isNullOrBlank()}, expires_at=$expiresAt")
    }

    @Synchronized
    fun updateRules(ctx: Context, obj: JSONObject) {
        // The object replaces the old rules wholesale and is persisted as its toString() text.
        rules = obj
        persist(ctx)
        Log.d("TALRONEX","[RuntimeConfig.updateRules] rulesSet=${rules != null}")
    }

    @Synchronized
    fun updateManifest(ctx: Context, obj: JSONObject) {
        manifest = obj
        persist(ctx)
        Log.d("TALRONEX","[RuntimeConfig.updateManifest] manifestSet=${manifest != null}")
    }

    /** При необходимости очистить */
    @Synchronized
    fun clear(ctx: Context) {
        jwt = null
        expiresAt = 0L
        ssaid = null
        refreshToken = null
        rules = null
        manifest = null
        publicIp = null
        val p = prefs(ctx)
        // Wipes every key in the prefs file. apply() writes asynchronously, so the disk may
        // briefly lag behind the cleared fields.
        p.edit().clear().apply()
        Log.d("TALRONEX","[RuntimeConfig.clear] cleared all values")
    }

    // ---- internal helpers ----
    private fun persist(ctx: Context) {
        val p = prefs(ctx)
        val ed = p.edit()
        ed.putString(KEY_JWT, jwt)
        ed.putLong(KEY_EXPIRES_AT, expiresAt)
        ed.putString(KEY_SSAID, ssaid)
        // putString with a null value removes the key, so a cleared rules or manifest is also
        // removed from storage.
        ed.putString(KEY_RULES, rules?.toString())
        ed.putString(KEY_MANIFEST, manifest?.toString())
        // A null refresh token is skipped rather than removed, so the stored token stays until
        // clear().
        refreshToken?.let { ed.putString("refresh_token", it) }
        ed.apply()
        Log.d("TALRONEX","[RuntimeConfig.persist] applied: jwtSet=${!jwt.isNullOrBlank()}, expires_at=$expiresAt, ssaidSet=${!ssaid.isNullOrBlank()}, rulesSet=${rules != null}, manifestSet=${manifest != null}, refreshSet=${!refreshToken.isNullOrBlank()}")
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Возвращает абсолютный адрес баннера:
     * берёт manifest.creatives[0].url (относительный или абсолютный),
     * подставляет базу платформы, если путь относительный.
     */
    fun bannerUrlFromManifest(platformBase: String): String? {
        val logTag = "TALRONEX"

        Log.w(logTag, "[bannerUrlFromManifest] Starting with platformBase: $platformBase")

        // Not synchronized. Reading manifest once into a local keeps the whole lookup on one
        // object even if updateManifest runs meanwhile.
        val m = manifest
        if (m == null) {
            Log.w(logTag, "[bannerUrlFromManifest] Manifest is null")
            return null
        }

        val creatives = m.optJSONArray("creatives")
        if (creatives == null) {
            Log.w(logTag, "[bannerUrlFromManifest] No 'creatives' array in manifest")
            return null
        }

        if (creatives.length() == 0) {
            Log.w(logTag, "[bannerUrlFromManifest] 'creatives' array is empty")
            return null
        }

        val first = creatives.optJSONObject(0)
        if (first == null) {
            Log.w(logTag, "[bannerUrlFromManifest] First creative is not a JSON object")
            return null
        }

        // Only the first creative is used. Its url must be a non-blank string.
        val rel = first.optString("url").takeIf { it.isNotBlank() }
        if (rel == null) {
            Log.w(logTag, "[bannerUrlFromManifest] No 'url' in creative")
            return null
        }

        if (rel.startsWith("http://") || rel.startsWith("https://")) {
            Log.w(logTag, "[bannerUrlFromManifest] Found absolute URL: $rel")
            return rel
        }

        val base = platformBase.trimEnd('/')
        val path = if (rel.startsWith("/")) rel else "/$rel"
        val fullUrl = "$base$path"

        Log.w(logTag, "[bannerUrlFromManifest] Constructed URL: $fullUrl")
        return fullUrl
    }
}
