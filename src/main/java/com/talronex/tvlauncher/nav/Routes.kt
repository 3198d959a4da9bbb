/*
 * Gathers the route keys as compile-time string constants in one object, so code referring to a
 * route shares a single spelling.
 */
package com.talronex.tvlauncher.nav

object Routes {
    const val Splash   = "splash"
    const val Home     = "home"
    const val Watch    = "watch"
    const val WatchTv  = "watch_tv"
    const val Tv       = "tv"
    const val Hdmi     = "hdmi"
    const val YouTube  = "youtube"
    const val Network  = "network"
    const val USB      = "usb"
    const val Wifi     = "wifi"
    const val Settings = "settings"
}
