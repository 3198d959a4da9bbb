/*
 * Renders the home screen and maps its two callbacks to pushes of the "watch" and "settings"
 * routes on the shared controller.
 */
package com.talronex.tvlauncher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talronex.tvlauncher.screens.HomeScreen

class HomeRoute(
        private val nav: NavHostController
    ) {

        @Composable
        operator fun invoke(
            scope: AnimatedContentScope,
            it: NavBackStackEntry) {

            // Neither navigate call pops anything, so going back from either target returns to
            // this screen.
            HomeScreen(
                onWatch = {
                    nav.navigate("watch")
                },
                onSettings = {
                    nav.navigate("settings")
                }
            )
    }
}
