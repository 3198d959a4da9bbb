/*
 * Paints a faint white radial glow centered in the draw area, fading to transparent, and the
 * object itself serves as a DrawScope callback.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object GlowModifierDraw : (DrawScope) -> Unit {
    override operator fun invoke(drawBehind: DrawScope) {
        with(drawBehind) {
            // The radius is 45% of the longer side, so a 400x300 area gives 180.
            val radius = size.maxDimension * 0.45f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.02f),
                        Color.Transparent
                    ),
                    center = center,
                    radius = radius,
                ),
                radius = radius,
                center = center
            )
        }
    }
}
