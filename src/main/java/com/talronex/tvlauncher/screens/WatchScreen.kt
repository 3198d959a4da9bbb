/*
 * Draws a full-screen menu with a logo in the corner and four outlined cards (TV, HDMI, YouTube,
 * USB), each calling the callback passed for it. WatchScreen picks a single column or a 2x2 grid
 * from the current screen width and holds no state of its own. Each WatchCard tracks its own
 * focus, grows slightly while focused, and paints a faint glow behind itself.
 */
package com.talronex.tvlauncher.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.InsertLink
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Usb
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talronex.tvlauncher.R

/**
 * Every action, the back press included, goes straight to a caller-supplied lambda, so all
 * navigation is the caller's job.
 */
@Composable
fun WatchScreen(
    onBack: () -> Unit,
    onPlayTV: () -> Unit,
    onPlayHDMI: () -> Unit,
    onOpenYouTube: () -> Unit,
    onOpenUSB: () -> Unit
) {
    // While this screen is in the composition, the system back press is caught here and sent to
    // onBack instead of the default back handling.
    BackHandler { onBack() }

    // Screens narrower than the grid stack the cards in one column, wider ones use a 2x2 grid
    val isNarrow = LocalConfiguration.current.screenWidthDp < 600

    // A Box is used so that the logo and the card block can each align to their own corner or
    // centre independently.
    Box(modifier = Modifier.fillMaxSize()) {
        // Logo in top left corner
        Image(
            painter = painterResource(id = R.drawable.ic_logo),
            contentDescription = "Logo",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(24.dp)
                .size(72.dp),
            contentScale = ContentScale.Fit
        )

        // At rest the stack is 280dp wide and 792dp tall (4 x 180 + 3 x 24). The cards keep the
        // same order as in the grid.
        if (isNarrow) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                WatchCard("TV", Icons.Outlined.LiveTv, onClick = onPlayTV)
                Spacer(Modifier.height(24.dp))
                WatchCard("HDMI", Icons.Outlined.InsertLink, onClick = onPlayHDMI)
                Spacer(Modifier.height(24.dp))
                WatchCard("YouTube", Icons.Outlined.PlayCircle, onClick = onOpenYouTube)
                Spacer(Modifier.height(24.dp))
                WatchCard("USB", Icons.Outlined.Usb, onClick = onOpenUSB)
            }
        } else {
            // At rest the grid is 600dp wide (280 + 40 + 280) and 400dp tall (180 + 40 + 180).
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    WatchCard("TV", Icons.Outlined.LiveTv, onClick = onPlayTV)
                    Spacer(Modifier.width(40.dp))
                    WatchCard("HDMI", Icons.Outlined.InsertLink, onClick = onPlayHDMI)
                }
                Spacer(Modifier.height(40.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    WatchCard("YouTube", Icons.Outlined.PlayCircle, onClick = onOpenYouTube)
                    Spacer(Modifier.width(40.dp))
                    WatchCard("USB", Icons.Outlined.Usb, onClick = onOpenUSB)
                }
            }
        }
    }
}

/**
 * Minimalist Outlined card for Watch screen.
 */
@Composable
private fun WatchCard(title: String, icon: ImageVector, onClick: () -> Unit) {
    // This one shape is used for both the button's outline and its clip.
    val shape = RoundedCornerShape(24.dp)
    // Each card keeps its own focus flag. Remember keeps it across recompositions, and
    // onFocusChanged below is the only place that sets it.
    var isFocused by remember { mutableStateOf(false) }
    // The scale eases between 1 and 1.06 over 140 ms. A focused card grows from 280x180dp to about
    // 296.8x190.8dp without changing its layout size, so its neighbours do not move.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.06f else 1f,
        animationSpec = tween(140),
        label = "watch-card-scale"
    )

    // Faint radial glow drawn behind the card
    val glowModifier = Modifier.drawBehind {
        // The radius is 0.4 of the card's longer side: 0.4 x 280dp = 112dp, so the glow covers
        // less than the 180dp height and fades to transparent at that radius.
        val r = size.maxDimension * 0.4f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.02f), Color.Transparent),
                center = center,
                radius = r
            ),
            radius = r,
            center = center
        )
    }

    // The glow modifier wraps everything to its right, so it is drawn at the unscaled 280x180
    // bounds. The inner graphicsLayer scales only the button itself.
    OutlinedButton(
        onClick = onClick,
        modifier = glowModifier
            .size(280.dp, 180.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .onFocusChanged { isFocused = it.isFocused },
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White
        ),
        // contentPadding=0 so the content fills the whole card
        contentPadding = PaddingValues(0.dp),
        border = BorderStroke(2.dp, Color.White)
    ) {
        // With zero content padding this Box fills the whole card. Both children are centred, so
        // the title sits on top of the faint icon like a watermark.
        Box(modifier = Modifier.fillMaxSize()) {
            // The content description is null because the title text already labels the card.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(92.dp).align(Alignment.Center),
                tint = Color.White.copy(alpha = 0.18f)
            )
            Text(text = title, style = MaterialTheme.typography.titleLarge, fontSize = 24.sp, modifier = Modifier.align(Alignment.Center))
        }
    }
}
