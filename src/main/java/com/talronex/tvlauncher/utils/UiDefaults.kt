/*
 * Holds shared Compose glow constants: a white color and a small alpha.
 */
package com.talronex.tvlauncher.utils

import androidx.compose.ui.graphics.Color

object UiDefaults {
    const val GLOW_ALPHA: Float = 0.02f
    val GlowColor: Color = Color.White
}
