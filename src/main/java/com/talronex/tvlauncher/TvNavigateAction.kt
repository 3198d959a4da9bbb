/*
 * Function object that pushes the "tv" route each time it is called.
 */
package com.talronex.tvlauncher

import androidx.navigation.NavHostController

class TvNavigateAction(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        nav.navigate("tv")
    }
}
