/*
 * Draws a faint white radial glow that fades to transparent, centred on the drawing area.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

object GlowModifierLambda : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val diameter =
            drawScope.size.maxDimension
        // The radius is 45% of the larger side, so a 200×100 area gets a 90-pixel glow.
        val animatedRadius = diameter * 0.45f
        drawScope.drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.02f),
                    Color.Transparent
                ),
                center = drawScope.center,
                radius = animatedRadius
            ),
            radius = animatedRadius,
            center = drawScope.center
        )
    }
}
