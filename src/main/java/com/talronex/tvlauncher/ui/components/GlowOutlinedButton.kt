/*
 * Draws a transparent Material3 outlined button whose 2dp border, label and faint radial glow all
 * use UiDefaults.GlowColor, with corners from UiDefaults.ButtonCornerRadius.
 */
package com.talronex.tvlauncher.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talronex.tvlauncher.ui.UiDefaults

@Composable
fun GlowOutlinedButton(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .drawBehind {
                // drawBehind sits before defaultMinSize and padding, so size here covers the full
                // bounds including padding; the gradient radius is 35% of the longer side, e.g.
                // 200×56 px gives r = 70 px.
                val r = size.maxDimension * UiDefaults.GLOW_RADIUS_FACTOR
                // drawCircle's default radius is half the shorter side, so for 200×56 px the
                // circle stops at 28 px, where the gradient alpha has fallen from 0.02 to about
                // 0.012.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            UiDefaults.GlowColor.copy(alpha = UiDefaults.GLOW_ALPHA),
                            UiDefaults.GlowColor.copy(alpha = 0f)
                        ),
                        center = center,
                        radius = r
                    )
                )
            }
            .defaultMinSize(minHeight = 52.dp)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    shape = RoundedCornerShape(UiDefaults.ButtonCornerRadius.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = UiDefaults.GlowColor
        ),
        border = BorderStroke(2.dp, UiDefaults.GlowColor)
    ) {
        Text(text)
    }
}
