/*
 * Applies MaterialTheme with one fixed dark color scheme from the Color.kt palette plus
 * appTypography; no other scheme is ever chosen.
 */
package com.talronex.tvlauncher.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Red primary over a black background and surface, with white content on each.
 */
private val DarkColors = darkColorScheme(
    primary = RedAccent,
    onPrimary = White,
    background = Black,
    onBackground = White,
    surface = Black,
    onSurface = White,
)

/**
 * App theme wrapper. Centralizes the Material3 configuration and typography.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColors,
        typography = appTypography,
        content = content
    )
}
