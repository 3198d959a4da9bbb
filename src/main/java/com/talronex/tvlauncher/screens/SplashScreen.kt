/*
 * Shows the app logo centred on a full-screen box and calls onDone once, after a fixed 2.2-second
 * wait.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.talronex.tvlauncher.R

import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onDone: () -> Unit) {
    // Keyed on Unit, so recomposition does not restart the timer; if the splash leaves composition
    // first, the wait is cancelled and onDone is never called.
    LaunchedEffect(Unit) {
        delay(2200)
        onDone()
    }
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Fit keeps the logo's aspect ratio inside the 160 dp square.
        Image(
            painter = painterResource(id = R.drawable.ic_logo),
            contentDescription = "Logo",
            modifier = Modifier.size(160.dp),
            contentScale = ContentScale.Fit
        )
    }
}
