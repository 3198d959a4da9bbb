/*
 * Shows the HDMI screen as a navigation destination, and its back action pops one entry off the
 * NavHostController's back stack.
 */
package com.talronex.tvlauncher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talronex.tvlauncher.screens.HdmiScreen

class HdmiRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        HdmiScreen(onBack = { nav.popBackStack() })
    }
}
