/*
 * Shows the Wi-Fi screen and hands it a PopBackAction, so leaving the screen pops one entry from
 * the shared back stack.
 */
package com.talronex.tvlauncher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talronex.tvlauncher.screens.WifiScreen

class WifiRoute(
    private val nav: NavHostController
) {

    @Composable
    fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        WifiScreen(
            onBack = PopBackAction(nav)
        )
    }
}
