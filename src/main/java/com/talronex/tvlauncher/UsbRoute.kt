/*
 * Shows the USB screen for its destination, wiring the screen's back callback to pop the top entry
 * off the shared navigation controller.
 */
package com.talronex.tvlauncher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talronex.tvlauncher.screens.USBScreen

class UsbRoute(
    private val nav: NavHostController
) {

    @Composable
    fun invoke(scope: AnimatedContentScope,
    it: NavBackStackEntry) {
        USBScreen(
            onBack = {
                nav.popBackStack()
            }
        )
    }
}
