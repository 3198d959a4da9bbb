package com.talronex.tvlauncher.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun SignalBars(level: Int) {
    // Bar i is 4*i dp tall, so the five bars are 4, 8, 12, 16 and 20 dp.
    val maxBars = 5
    Row(verticalAlignment = Alignment.Top) {
        for (i in 1..maxBars) {
            // A level of 0 or below dims every bar, and 5 or above lights all five.
            val active = i <= level
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .height(4.dp * i)
                    .background(if (active) Color.White else Color.White.copy(alpha = 0.14f))
                    .padding(horizontal = 2.dp)
            )
            // Follows every bar, so the row ends with a trailing 4 dp gap.
            Spacer(modifier = Modifier.width(4.dp))
        }
    }
}

@Composable
private fun GlowOutlinedButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(24.dp)
    // Soft glow painted behind the button
    val glowModifier = modifier.drawBehind {
        drawRoundRect(
            color = Color.White.copy(alpha = 0.1f),
            cornerRadius = CornerRadius(24.dp.toPx())
        )
    }
    OutlinedButton(
        onClick = onClick,
        modifier = glowModifier
            .defaultMinSize(minHeight = 48.dp)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Transparent, contentColor = Color.White),
        border = BorderStroke(2.dp, Color.White)
    ) {
        Text(text)
    }
}
