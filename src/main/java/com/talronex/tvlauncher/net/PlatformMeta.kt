/*
 * Holds the platform base URL, asset prefix and expiry in seconds, defaulting to 3600 (one hour).
 */
package com.talronex.tvlauncher.net

data class PlatformMeta(
    val platformBaseUrl: String,
    val assetPrefix: String,
    val expiresInSeconds: Long = 3600
)
