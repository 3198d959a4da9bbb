/*
 * Opens the YouTube screen at a fixed mobile start address as a navigation destination, and its
 * back action pops one entry off the NavHostController's back stack.
 */
package com.talronex.tvlauncher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talronex.tvlauncher.screens.YouTubeScreen

class YouTubeRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        YouTubeScreen(startUrl = "https://m.youtube.com/", onBack = { nav.popBackStack() })
    }
}
