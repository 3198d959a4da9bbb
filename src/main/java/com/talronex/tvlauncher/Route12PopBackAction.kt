package com.talronex.tvlauncher

import androidx.navigation.NavHostController

/**
 * Usable wherever a () -> Unit callback is expected. Each call pops one entry.
 */
class Route12PopBackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
