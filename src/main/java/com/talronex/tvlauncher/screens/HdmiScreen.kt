/*
 * Shows a full-screen HDMI input feed framed by an animated L-shaped banner area. An HDMI input is
 * chosen once through TvInputManager. If none is found, only an error text and a back button
 * appear. Otherwise a TvView tuned to that input fills a box whose left and bottom padding grow
 * while banners are visible. BannerController supplies the size and URL spec and the visibility
 * flag; it is started when the screen enters composition and cancelled when it leaves. Banner
 * images fade in over the freed strips, sized from the same spec.
 */
package com.talronex.tvlauncher.screens

import android.content.Context
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.media.tv.TvView
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.talronex.tvlauncher.controllers.BannerController

@Composable
fun HdmiScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current

    // Пронађи први HDMI input
    val hdmiInputId = remember { mutableStateOf<String?>(findFirstHdmiInputId(ctx)) }

    // L-Banner контролер
    val controller = remember { BannerController("http://admin.banners.example") }
    val spec = controller.spec
    val bannersOn = controller.visible
    // These unanimated sizes are the targets for the video insets and also the fixed sizes of the
    // banner images.
    val leftWidthDp = spec.leftWidthDp.dp
    val bottomHeightDp = spec.bottomHeightDp.dp

    // Анимирани размери за "pop" ефекат
    val leftW by animateDpAsState(targetValue = if (bannersOn) leftWidthDp else 0.dp, label = "leftInset")
    val bottomH by animateDpAsState(targetValue = if (bannersOn) bottomHeightDp else 0.dp, label = "bottomInset")

    // Старт/стоп на контролерот
    LaunchedEffect(Unit) { controller.start(ctx) }
    DisposableEffect(Unit) {
        onDispose { controller.cancel() }
    }

    // Being focusable lets this screen take key focus, even on the no-input path.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusable()
    ) {
        val inputId = hdmiInputId.value
        // The message and back button sit in the same Box with different alignments, so they do
        // not overlap.
        if (inputId == null) {
            Text(
                text = "HDMI-IN не е достапен на овој уред.",
                modifier = Modifier.align(Alignment.Center),
                color = Color.Red
            )
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
                border = BorderStroke(1.dp, Color.White),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color.White
                )
            ) { Text("Назад") }
        } else {
            // Padding by the animated insets keeps the TvView in the area to the right of and
            // above the banner strips.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = leftW, bottom = bottomH) // празан простор под banner
            ) {
                // TvView – HDMI приказ в тој зоната
                val factory = remember(inputId) {
                    { context: Context ->
                        TvView(context).apply {
                            // Keeping the video surface below the window lets the back button and
                            // banners drawn by Compose appear over it.
                            setZOrderOnTop(false) // под UI-ем
                            // A failed tune is swallowed, leaving an empty black view instead of
                            // crashing.
                            try { tune(inputId, Uri.EMPTY) } catch (_: Throwable) {}
                        }
                    }
                }
                // Keyed on inputId so the same lambda is reused. It tunes again to the same input
                // and ignores errors in the same way as the factory.
                val update = remember(inputId) {
                    { tv: TvView ->
                        try { tv.tune(inputId, Uri.EMPTY) } catch (_: Throwable) {}
                    }
                }
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = factory,
                    update = update
                )
            }

            // Back
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
                border = BorderStroke(1.dp, Color.White),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color.White
                )
            ) { Text("Назад") }

            // Banner overlay-и – "pop" (fade)
            AnimatedVisibility(
                visible = bannersOn,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Both banners are placed in one full-size box aligned bottom and left, so they
                // meet and overlap at the bottom-left corner.
                Box(Modifier.fillMaxSize()) {
                    // Bottom banner
                    val bReq = remember(spec.bottomImageUrl) {
                        // The image request is rebuilt only when the bottom URL in the spec
                        // changes.
                        ImageRequest.Builder(ctx).data(spec.bottomImageUrl).build()
                    }
                    val bPainter = rememberAsyncImagePainter(bReq)
                    // Its height uses the target size rather than the animated inset, so during
                    // the fade the image can extend over video that has not yet shrunk.
                    Image(
                        painter = bPainter,
                        contentDescription = "L-Banner Bottom",
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(bottomHeightDp)
                            .background(Color.Black),
                        contentScale = ContentScale.Fit
                    )
                    // Left banner
                    val lReq = remember(spec.leftImageUrl) {
                        ImageRequest.Builder(ctx).data(spec.leftImageUrl).build()
                    }
                    val lPainter = rememberAsyncImagePainter(lReq)
                    Image(
                        painter = lPainter,
                        contentDescription = "L-Banner Left",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxHeight()
                            .width(leftWidthDp)
                            .background(Color.Black),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/* ---------- Helpers ---------- */

private fun findFirstHdmiInputId(ctx: Context): String? {
    // Returns null when the service is unavailable or is not a TvInputManager.
    val tim = ctx.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager ?: return null
    // Any exception while reading the input list counts as having no HDMI input.
    val inputs = try { tim.tvInputList } catch (_: Throwable) { null } ?: return null
    val hdmis = inputs.filter { it.type == TvInputInfo.TYPE_HDMI }
    if (hdmis.isEmpty()) return null
    // Прво “connected” ако постои, иначе прв
    return (hdmis.firstOrNull { it.isConnectedSafe(tim) } ?: hdmis.first()).id
}

/**
 * Returns whether the input's state is connected; if reading it throws, the input counts as true,
 * so the first HDMI entry is picked.
 */
private fun TvInputInfo.isConnectedSafe(tim: TvInputManager): Boolean =
    runCatching { tim.getInputState(id) == TvInputManager.INPUT_STATE_CONNECTED }.getOrElse { true }
