package com.talronex.tvlauncher

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.talronex.tvlauncher.nav.Routes
import com.talronex.tvlauncher.screens.SettingsScreen
import com.talronex.tvlauncher.screens.TvAntennaScreen
import com.talronex.tvlauncher.screens.WatchScreen

/**
 * The app's navigation graph. It starts at the splash, which replaces itself with home or network
 * setup; every other screen is pushed, so Back returns to the screen that opened it.
 */
@Composable
fun MainNavHost(activity: MainActivity) {
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = Routes.Splash) {
        composable(Routes.Splash) { SplashRoute(activity, nav).invoke(this, it) }
        composable(Routes.Network) { NetworkRoute(nav).invoke(this, it) }
        composable(Routes.Wifi) { WifiRoute(nav).invoke(this, it) }
        composable(Routes.Home) { HomeRoute(nav)(this, it) }
        composable(Routes.Watch) {
            WatchScreen(
                onBack = PopBackAction(nav),
                onPlayTV = TvNavigateAction(nav),
                onPlayHDMI = { nav.navigate(Routes.Hdmi) },
                onOpenYouTube = { nav.navigate(Routes.YouTube) },
                onOpenUSB = { nav.navigate(Routes.USB) }
            )
        }
        composable(Routes.Tv) {
            TvAntennaScreen(
                onBack = PopBackAction(nav),
                onWatchChannel = { id -> nav.navigate("${Routes.WatchTv}/$id") }
            )
        }
        composable(
            "${Routes.WatchTv}/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) { with(WatchChannelRoute(nav)) { Content(it) } }
        composable(Routes.Hdmi) { with(HdmiRoute(nav)) { Content(it) } }
        composable(Routes.YouTube) { with(YouTubeRoute(nav)) { Content(it) } }
        composable(Routes.USB) { UsbRoute(nav).invoke(this, it) }
        composable(Routes.Settings) {
            SettingsScreen(
                onBack = PopBackAction(nav),
                openWifiSettings = { nav.navigate(Routes.Wifi) },
                openAntennaSettings = TvNavigateAction(nav)
            )
        }
    }
}
