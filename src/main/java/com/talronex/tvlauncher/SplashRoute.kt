/*
 * Shows the splash screen, then on completion routes by Ethernet state: connected goes to "home",
 * not connected goes to "network".
 */
package com.talronex.tvlauncher

import android.util.Log

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talronex.tvlauncher.screens.SplashScreen
import com.talronex.tvlauncher.utils.NetworkUtils

class SplashRoute(
    private val activity: MainActivity,
    private val nav: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {

        // The Ethernet check runs when the splash reports done, not when this route is composed.
        SplashScreen(
            onDone = {
                val eth = NetworkUtils.isEthernetConnected(activity)
                Log.d("TALRONEX", "[MainActivity.onCreate] Ethernet connected=$eth")
                if (eth) {
                    nav.navigate("home") {
                        // Popping "splash" inclusively, here and in the other branch, keeps back
                        // from the next screen from reopening it.
                        popUpTo("splash") { inclusive = true }
                    }
                } else {
                    nav.navigate("network") {
                        popUpTo("splash") { inclusive = true }
                    }
                }
            }
        )
    }
}
