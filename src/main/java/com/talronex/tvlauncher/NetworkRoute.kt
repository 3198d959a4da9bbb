/*
 * Shows the network screen: once connected it moves to "home", and a Wi-Fi request pushes "wifi"
 * on top of it.
 */
package com.talronex.tvlauncher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talronex.tvlauncher.screens.NetworkScreen

class NetworkRoute(
    private val nav: NavHostController
) {

    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry) {

        NetworkScreen(
            onConnected = {
                nav.navigate("home") {
                    // Removing "network" and everything above it means going back from home does
                    // not reopen this screen.
                    popUpTo("network") { inclusive = true }
                }
            },
            openWifiScreen = {
                nav.navigate("wifi")
            }
        )
    }
}
