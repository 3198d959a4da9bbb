/*
 * Cancels the wrapped banner controller when Compose disposes the effect that returned this
 * result.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.runtime.DisposableEffectResult
import com.talronex.tvlauncher.controllers.BannerController

class ControllerDisposer(private val controller: BannerController) : DisposableEffectResult {
    override fun dispose() {
        controller.cancel()
    }
}
