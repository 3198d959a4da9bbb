package com.talronex.tvlauncher.ui

import androidx.compose.ui.graphics.Color

/**
 * Radii are plain Ints in dp. Callers convert them with .dp, as GlowOutlinedButton does with
 * ButtonCornerRadius.
 */
object UiDefaults {
    // Corner radii
    const val ButtonCornerRadius: Int = 24 // dp
    const val ChipCornerRadius: Int = 20 // dp

    // Colors
    /** Color used for the glow, border and text of outlined buttons. */
    val GlowColor: Color = Color.White

    // Glow tuning constants
    /** Glow radius as a fraction of the longest side. */
    const val GLOW_RADIUS_FACTOR: Float = 0.35f
    /** Alpha at the center of the glow. */
    const val GLOW_ALPHA: Float = 0.02f

    /** App accent color. */
    val AccentColor: Color = Color(0xFFE53935)
    /** Default dark background color. */
    val BackgroundDark: Color = Color(0xFF111111)
}
