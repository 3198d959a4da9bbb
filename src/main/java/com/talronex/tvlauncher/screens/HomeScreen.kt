/*
 * Draws a launcher home screen with a logo pinned top-left and, centered, two large outlined cards
 * that only call the onWatch or onSettings callbacks passed in. Each card keeps its own focus
 * flag, which animates its scale between 1 and 1.06, while a translucent red rounded rectangle is
 * painted behind it.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talronex.tvlauncher.R

@Composable
fun HomeScreen(
    onWatch: () -> Unit,
    onSettings: () -> Unit
) {
    // Box lets each child pick its own alignment, so the logo and the card row overlap the full
    // area without pushing each other.
    Box(modifier = Modifier.fillMaxSize()) {
        // Padding comes before size, so the image stays 72dp and sits 24dp in from the corner,
        // taking 120dp in all.
        Image(
            painter = painterResource(R.drawable.ic_logo),
            contentDescription = "Logo",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(24.dp)
                .size(72.dp),
            contentScale = ContentScale.Fit
        )

        // The row is centered as a whole, 280 + 40 + 280 = 600dp wide.
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            HomeCard("Watch", Icons.Outlined.Home, onWatch)
            // Each glow reaches 12dp past its card, so 16dp of the 40dp gap stays unpainted; a
            // focused card's scale adds about 8.4dp on each side (280 × 0.06 / 2) without moving
            // its neighbour.
            Spacer(Modifier.width(40.dp))
            HomeCard("Settings", Icons.Outlined.Settings, onSettings)
        }
    }
}

@Composable
private fun HomeCard(title: String, icon: ImageVector, onClick: () -> Unit) {
    // The glow's 30dp corner radius is set on its own and does not follow this shape.
    val shape = RoundedCornerShape(24.dp)

    // Отслеживаем состояние фокуса для анимации
    var isFocused by remember { mutableStateOf(false) }

    // Плавная анимация масштабирования
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.06f else 1f,
        animationSpec = tween(durationMillis = 140),
        label = "focus-scale"
    )

    // Красное свечение вокруг карточки
    val glow = Modifier.drawBehind {
        // Dp becomes pixels only inside the draw scope, where density is known; at density 2 the
        // glow is 608 × 408 px around a 560 × 360 px card.
        val pad = 12.dp.toPx()
        // The negative topLeft draws outside the card's own bounds, so the glow shows only where
        // no parent clips it.
        drawRoundRect(
            color = Color.Red.copy(alpha = 0.25f),
            size = androidx.compose.ui.geometry.Size(
                size.width + pad * 2f,
                size.height + pad * 2f
            ),
            topLeft = androidx.compose.ui.geometry.Offset(-pad, -pad),
            cornerRadius = CornerRadius(30.dp.toPx(), 30.dp.toPx())
        )
    }

    // The glow sits before graphicsLayer, so it does not scale with focus, and layer scaling
    // leaves the 280×180 layout size unchanged; zero content padding lets the inner Box fill the
    // whole card.
    OutlinedButton(
        onClick = onClick,
        modifier = glow
            .size(width = 280.dp, height = 180.dp)
            .graphicsLayer {
                // Reading the animated scale inside the layer block updates each frame in the
                // layer only, without recomposing the card.
                scaleX = scale
                scaleY = scale
            }
            .onFocusChanged { isFocused = it.isFocused }
            .semantics { role = androidx.compose.ui.semantics.Role.Button },
        shape = shape,
        border = androidx.compose.foundation.BorderStroke(2.dp, Color.White),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White       // БЕЛЫЙ ТЕКСТ
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Контент кнопки
        Box(modifier = Modifier.fillMaxSize()) {
            // Полупрозрачная иконка в центре
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .size(92.dp)
                    .align(Alignment.Center),
                tint = Color.White.copy(alpha = 0.18f)
            )

            // Текст названия
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontSize = 24.sp,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}
