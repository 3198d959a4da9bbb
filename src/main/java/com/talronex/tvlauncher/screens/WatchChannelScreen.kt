/*
 * Plays a TV provider channel full screen and frames it, for a limited time, with an L-shaped
 * banner on the left and bottom edges. A banner spec is fetched whenever the channel ID changes,
 * and its arrival starts a timer that shows and then hides the banner. While the banner is
 * visible, the video area is padded so the banner does not cover it. The actual playback is done
 * by a TvView whose input is looked up from the channel's provider row.
 */
package com.talronex.tvlauncher.screens

import android.media.tv.TvContract
import android.media.tv.TvView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.rememberAsyncImagePainter
import com.talronex.tvlauncher.model.LBannerSpec
import com.talronex.tvlauncher.utils.RuntimeConfig
import kotlinx.coroutines.delay

/**
 * Shows the channel, the timed banner and a Back button in one Box; later children draw above
 * earlier ones, so the button stays on top.
 */
@Composable
fun WatchChannelScreen(
    channelId: Long,
    onBack: () -> Unit,
    defaultDurationSec: Int = 10
) {
    val ctx = LocalContext.current

    // Keyed on channelId, so the same Uri instance is reused across recompositions and the
    // TvView's input lookup, which is keyed on it, does not rerun.
    val channelUri = remember(channelId) {
        TvContract.buildChannelUri(channelId)
    }

    // Banner state
    var banner by remember { mutableStateOf<LBannerSpec?>(null) }
    // Stays false until a spec arrives; it is also the switch that reserves the insets below.
    var bannerVisible by remember { mutableStateOf(false) }

    // Fallback sizes apply only while no spec is loaded, and nothing is drawn then, so they never
    // show on screen.
    val leftWidth  = (banner?.leftWidthDp ?: 220).dp
    val bottomHeight = (banner?.bottomHeightDp ?: 140).dp

    // Fetch banner spec when channelId changes
    LaunchedEffect(channelId) {
        // Restarts on each channel change; a null or blank URL, or any exception thrown while
        // fetching, leaves banner null, so the channel plays without a banner.
        val bannerUrl = RuntimeConfig.bannerUrlFromManifest("http://portal.example")
        android.util.Log.d("WatchChannelScreen", "bannerUrlFromManifest -> platform=http://portal.example, url=$bannerUrl")
        banner = try {
            if (!bannerUrl.isNullOrBlank()) LBannerSpec.fetch(ctx, bannerUrl) else null
        } catch (e: Exception) {
            null
        }
    }

    // Show banner for durationSec, then hide
    LaunchedEffect(banner) {
        // Copied to a local because a delegated var cannot be smart-cast. Example: durationSec 0
        // becomes 1 second (1000 ms), and 10 becomes 10000 ms; Int times Long gives a Long, so
        // there is no Int overflow.
        val spec = banner
        if (spec != null) {
            bannerVisible = true
            delay(spec.durationSec.coerceAtLeast(1) * 1000L)
            bannerVisible = false
        }
    }

    Box(Modifier.fillMaxSize()) {

        // Insets reserved for the banner while it is visible
        val leftInset   = if (bannerVisible) leftWidth else 0.dp
        // With the default sizes, the video region starts 220 dp from the left and ends 140 dp
        // above the bottom.
        val bottomInset = if (bannerVisible) bottomHeight else 0.dp

        // === Video area (TvView) ===
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    Modifier.padding(
                        start = leftInset,
                        top = 0.dp,
                        end = 0.dp,
                        bottom = bottomInset
                    )
                )
                .background(Color.Black),
            color = Color.Black
        ) {
            // TvView container
            TvViewComposable(channelUri)
        }

        // === L-Banner (left + bottom) ===
        if (bannerVisible && banner != null) {
            // Left
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .width(leftWidth)
                    .fillMaxHeight()
                    .background(Color.Black)
            ) {
                // banner is a delegated property, so the null check above cannot smart-cast it;
                // hence the !!.
                val painter = rememberAsyncImagePainter(banner!!.leftImageUrl)
                Image(
                    painter = painter,
                    contentDescription = "L-Banner Left",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // Bottom
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(bottomHeight)
                    .background(Color.Black)
            ) {
                // Spans the full width, so it overlaps the left box in the bottom-left corner and,
                // being drawn later, sits above it there.
                val painter = rememberAsyncImagePainter(banner!!.bottomImageUrl)
                Image(
                    painter = painter,
                    contentDescription = "L-Banner Bottom",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // === Back button/overlay ===
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Color.White,
                containerColor = Color(0x55000000)
            )
        ) { Text("Back") }
    }
}

/** Small wrapper to put an Android TvView into Compose. */
@Composable
private fun TvViewComposable(channelUri: android.net.Uri) {
    // The channel's row in the TV provider names the input that tunes it.
    val ctx = LocalContext.current
    // Null when the query fails or throws, or when the channel has no row; in that case no tune
    // happens and the view stays blank.
    val inputId = remember(channelUri) {
        runCatching {
            ctx.contentResolver.query(channelUri, arrayOf(TvContract.Channels.COLUMN_INPUT_ID), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
    }
    // The initial tune happens in factory, and update repeats it with the same input and Uri each
    // time the view is updated.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            TvView(context).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Keeps the TvView's surface from being placed above the window, so the Compose
                // banner and button are not hidden behind the video.
                setZOrderOnTop(false)
                // Tune to the given Android TV channel Uri
                runCatching { inputId?.let { tune(it, channelUri) } }
            }
        },
        update = { tvView ->
            // Retune on every update
            runCatching { inputId?.let { tvView.tune(it, channelUri) } }
        }
    )
}
