/*
 * Function object that pops one back-stack entry each time it is called.
 */
package com.talronex.tvlauncher

import androidx.navigation.NavHostController

class PopBackAction(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
