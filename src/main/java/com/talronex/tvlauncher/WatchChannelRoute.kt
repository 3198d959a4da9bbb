/*
 * Shows the watch screen for the channel whose long id comes from the back-stack entry's
 * arguments, and backing out pops the NavHostController's back stack.
 */
package com.talronex.tvlauncher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talronex.tvlauncher.screens.WatchChannelScreen

class WatchChannelRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(backStack: NavBackStackEntry) {
        // With no arguments bundle the composable returns and draws nothing, while a bundle
        // without the key gives 0 from getLong.
        val id = backStack.arguments?.getLong("id") ?: return
        WatchChannelScreen(channelId = id, onBack = { nav.popBackStack() })
    }
}
