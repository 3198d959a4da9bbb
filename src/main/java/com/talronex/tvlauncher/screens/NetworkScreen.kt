/*
 * Shows a full-screen notice that no LAN cable was detected, with a logo in the top-left corner
 * and a centred message offering two choices. Each choice is a GlowOutlinedButton that runs a
 * callback from the caller, so the caller decides where navigation goes. The screen keeps no state
 * of its own.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.talronex.tvlauncher.R
import com.talronex.tvlauncher.ui.UiDefaults

/**
 * openWifiScreen and onConnected are passed straight to the two buttons and run only when the
 * matching button is clicked.
 */
@Composable
fun NetworkScreen(
    onConnected: (() -> Unit),
    openWifiScreen: (() -> Unit)
) {
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {


        // The Image is aligned on its own to the top-left of the Box, so the centred Column below
        // does not move it.
        Image(
            painter = painterResource(id = R.drawable.ic_logo),
            contentDescription = "Logo",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(24.dp)
                .size(72.dp),
            contentScale = ContentScale.Fit
        )

        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "No detected LAN cable.",
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Connect to the WIFI network.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
            )
            Spacer(Modifier.height(24.dp))
            // The buttons sit side by side in a fixed order, with Wi-Fi on the left and a 16dp gap
            // between them.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                GlowOutlinedButton("Open Wi-Fi", openWifiScreen)
                Spacer(Modifier.width(16.dp))
                GlowOutlinedButton("Already Connected", onConnected)
            }
        }


    }
}

// Outlined button with a faint radial glow drawn behind it
@Composable
private fun GlowOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The glow is drawn every time, not only when the button has focus.
    val focusGlow = Modifier.drawBehind {
        // The radius is 0.65 of the larger side, so a 200x56dp button gets a 130dp circle. That
        // circle reaches beyond the button's width, and the glow fades to clear exactly at its
        // edge.
        val radius = size.maxDimension * 0.65f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = UiDefaults.GLOW_ALPHA), Color.Transparent),
                center = center,
                radius = radius
            ),
            radius = radius,
            center = center
        )
    }

    // The glow is added before the padding, so it is sized to the outer padded box. The 56dp
    // minimum height also counts the padding, so the outlined shape inside is 8dp shorter.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .then(focusGlow)
            .defaultMinSize(minHeight = 56.dp)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        shape = RoundedCornerShape(UiDefaults.ButtonCornerRadius.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
        ),
        border = BorderStroke(2.dp, Color.White)
    ) {
        Text(text = text, style = MaterialTheme.typography.titleMedium)
    }
}
