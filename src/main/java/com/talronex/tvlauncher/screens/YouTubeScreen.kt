/*
 * Shows a mobile YouTube page in a full-screen WebView and lays an L-shaped banner, a left column
 * plus a bottom strip, over it, driven by a BannerController. The controller is created once and
 * given a callback through which it can re-apply page margins. It is then started from a
 * LaunchedEffect with the WebView. Its spec supplies the banner sizes and image URLs, and its
 * visible flag fades the overlay in and out. Margins reach the page through injectMargins, both
 * after each page load and when the controller calls back. Back presses walk WebView history
 * before leaving, and disposal cancels the controller before destroying the WebView.
 */
package com.talronex.tvlauncher.screens

import android.annotation.SuppressLint
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.rememberAsyncImagePainter
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.talronex.tvlauncher.BuildConfig
import com.talronex.tvlauncher.controllers.BannerController
import kotlin.math.roundToInt

/**
 * Both the top-right button and the system back key call onBack, the key only once the WebView has
 * no history left. defaultDurationSec is also the key of the start effect, so a new value starts
 * the controller again.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun YouTubeScreen(
    startUrl: String = "https://m.youtube.com/",
    defaultDurationSec: Int = 10,
    onBack: () -> Unit
) {
    // This context backs both the WebView and the image requests; the WebView built from it lives
    // as long as this composable stays in composition.
    val context = LocalContext.current

    // Platform URL for the banner controller
    val platformBaseUrl = "http://admin.banner-platform.example"
    // One fade length in milliseconds, shared by the overlay fade and the padding animations.
    val fadeMs = 400

    // ===== Banner state/control =====
    val controller = remember {
        Log.d("TALRONEX", "[YouTubeScreen] Creating BannerController with platform: $platformBaseUrl")
        // remember keeps a single controller across recompositions; without it each recomposition
        // would build a new one and lose the callback registered on the WebView below.
        BannerController(platformBaseUrl)
    }

    // Read on every recomposition; spec may be null, in which case the default sizes below apply
    // and the overlay stays hidden.
    val banner = controller.spec
    Log.d("TALRONEX", "[YouTubeScreen] Getting Banner Spec: $banner")
    val bannerVisible = controller.visible
    var errorMsg by remember { mutableStateOf<String?>(null) }


    // ------- Banner layout dims -------
    val leftWidthDp = (banner?.leftWidthDp ?: 220).dp
    // With no spec the left column is 220 dp wide and the bottom strip 140 dp tall.
    val bottomHeightDp = (banner?.bottomHeightDp ?: 140).dp

    // ------- WebView managed via remember to survive recompositions & banner visibility -------
    val webView = remember {
        // Built inside remember with no keys, so one WebView exists per screen and its page state
        // survives recompositions and overlay toggles. The leftWidthDp and bottomHeightDp read by
        // onPageFinished are the values captured at this first composition.
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // JavaScript is needed both by the site and by injectMargins, which runs through
            // evaluateJavascript.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadsImagesAutomatically = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.allowFileAccess = false
            settings.databaseEnabled = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            // Allow media to start without a user gesture
            settings.mediaPlaybackRequiresUserGesture = false

            // Cookies
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            // Third-party cookies are enabled for this WebView only, while CookieManager itself is
            // process-wide, so accepting cookies applies to every WebView in the app.
            cm.setAcceptThirdPartyCookies(this, true)

            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                // Returning false lets the WebView load every navigation itself, so links stay on
                // this screen instead of opening another app.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean = false

                // Runs after every page finishes, back navigation included, so each new document
                // gets its margins again.
                override fun onPageFinished(view: WebView, url: String) {
                    // Push page content away from the banner areas once the page is loaded
                    val leftPx = (leftWidthDp.value * 0.5f).roundToInt()
                    // With the default sizes, left 220 dp gives 220 × 0.5 = 110 px and bottom 140
                    // dp gives 140 × 4 = 560 px; the dp values are scaled by fixed factors, not by
                    // screen density.
                    val bottomPx = (bottomHeightDp.value * 4f).roundToInt()
                    injectMargins(view, leftPx, bottomPx)
                }
            }

            // Let the controller re-apply margins when the banner changes
            controller.addCallback { wv, l, b -> injectMargins(wv, l, b) }

            // The margin callback has been registered with the controller before this point;
            // loading starts as soon as the WebView is built, before the controller is started.
            loadUrl(startUrl)
        }
    }

    LaunchedEffect(Unit) {
        Log.d("TALRONEX", "[YouTubeScreen] One-time margin injection enabled; no controller callbacks")
    }

    // Start the banner controller.
    LaunchedEffect(defaultDurationSec) {
        // Clears any earlier message each time the effect restarts.
        errorMsg = null
        Log.d("TALRONEX", "[YouTubeScreen] Starting banner controller with default values")
        
        // Default restore delay in seconds, based on debug/release
        val restoreDelaySec = if (BuildConfig.DEBUG) 5 else 60
        // Debug builds use 5 s and release builds 60 s; the value goes to the controller
        // unchanged.
        Log.d("TALRONEX", "[YouTubeScreen] Using restore delay: ${restoreDelaySec}s (DEBUG=${BuildConfig.DEBUG}, BUILD_TYPE=${BuildConfig.BUILD_TYPE})")
        
        // If defaultDurationSec changes, this effect is cancelled and start is called again with
        // the new value and the same WebView.
        controller.start(
            context,
            webView,
            defaultDurationSec,
            restoreDelaySec,  // 5s debug, 60s release
        )
    }

    // BACK -> WebView history first, then leave the screen
    BackHandler {
        // The system back key first steps back through pages opened in the WebView; the on-screen
        // Back button skips this and leaves at once.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            onBack()
        }
    }

    // Cleanup when Compose screen disappears (Home pressed, etc.)
    DisposableEffect(Unit) {
        // The controller is cancelled first because start handed it this WebView. Loading then
        // stops and the clients are detached, so onPageFinished cannot inject margins during
        // teardown. A plain WebViewClient replaces the custom one, dropping its override.
        onDispose {
            controller.cancel()
            webView.stopLoading()
            webView.webChromeClient = null
            webView.webViewClient = WebViewClient()
            // The margin reset is wrapped in try so that a failure here cannot skip destroy below.
            try { injectMargins(webView, 0, 0) } catch(_: Throwable) {}
            webView.destroy()
        }
    }

    // Children draw in order: the WebView, then the banner overlay, then the error text and Back
    // button above both.
    Box(modifier = Modifier.fillMaxSize()) {

        // Animated content padding; both targets are currently 0.dp
        val leftPadAnim by animateDpAsState(
            targetValue = 0.dp,
            animationSpec = tween(durationMillis = fadeMs),
            label = "leftPaddingAnim"
        )
        val bottomPadAnim by animateDpAsState(
            targetValue = 0.dp,
            animationSpec = tween(durationMillis = fadeMs),
            label = "bottomPaddingAnim"
        )

        // factory returns the remembered instance instead of creating one. Both paddings animate
        // to 0 dp, so the overlay covers the page edges and only the injected margins move content
        // aside.
        AndroidView(
            factory = { webView },
            modifier = Modifier
                .fillMaxSize()
                .padding(start = leftPadAnim, bottom = bottomPadAnim)
        )

        // ===== L-Banner overlay (Left + Bottom) =====
        AnimatedVisibility(
            visible = bannerVisible && banner != null,
            enter = fadeIn(animationSpec = tween(fadeMs)),
            exit = fadeOut(animationSpec = tween(fadeMs))
        ) {
            // The left column is aligned top-start at full height and the bottom strip
            // bottom-center at full width. They overlap in the lower-left corner, where the bottom
            // strip, drawn last, is on top.
            Box(Modifier.fillMaxSize()) {

                // LEFT
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .width(leftWidthDp)
                        .fillMaxHeight()
                        .background(Color.Black)
                        .border(1.dp, Color(0x55FF0000))
                ) {
                    val ctx = LocalContext.current
                    val leftUrl = banner!!.leftImageUrl
                    // Keyed on the URL, so a new ImageRequest is built only when the left image
                    // URL changes; its listener only logs start, error and success.
                    val leftReq = remember(leftUrl) {
                        ImageRequest.Builder(ctx)
                            .data(leftUrl)
                            .listener(object : ImageRequest.Listener {
                                override fun onStart(request: ImageRequest) { Log.d("TALRONEX", "[YouTubeScreen] Left onStart url=${leftUrl}") }
                                override fun onError(
                                    request: ImageRequest,
                                    result: ErrorResult
                                ) { Log.e("TALRONEX", "[YouTubeScreen] Left onError url=${leftUrl} err=${result.throwable::class.java.simpleName}: ${result.throwable.message}") }
                                override fun onSuccess(
                                    request: ImageRequest,
                                    result: SuccessResult
                                ) { Log.d("TALRONEX", "[YouTubeScreen] Left onSuccess url=${leftUrl} source=${result.dataSource.name} ${if(result.memoryCacheKey!=null) "memKeyPresent" else "noMemKey"}") }
                            })
                            .build()
                    }
                    // Coil loads asynchronously and painter.state moves through loading to success
                    // or error; each change restarts the LaunchedEffect below, which logs the new
                    // state.
                    val painter = rememberAsyncImagePainter(leftReq)
                    val state = painter.state
                    LaunchedEffect(state) {
                        val s = painter.state
                        Log.d("TALRONEX", "[YouTubeScreen] Left state=${s::class.simpleName} url=${leftUrl} details=${s}")
                    }
                    // ContentScale.Fit keeps the whole image inside the column, leaving the black
                    // background showing where aspect ratios differ.
                    Image(
                        painter = painter,
                        contentDescription = "L-Banner Left",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }

                // BOTTOM
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(bottomHeightDp)
                        .background(Color.Black)
                        .border(1.dp, Color(0x5500FF00))
                ) {
                    val ctx = LocalContext.current
                    val bottomUrl = banner!!.bottomImageUrl
                    // Same keying as the left image: the request is rebuilt only when the bottom
                    // URL changes.
                    val bottomReq = remember(bottomUrl) {
                        ImageRequest.Builder(ctx)
                            .data(bottomUrl)
                            .listener(object : ImageRequest.Listener {
                                override fun onStart(request: ImageRequest) { Log.d("TALRONEX", "[YouTubeScreen] Bottom onStart url=${bottomUrl}") }
                                override fun onError(
                                    request: ImageRequest,
                                    result: ErrorResult
                                ) { Log.e("TALRONEX", "[YouTubeScreen] Bottom onError url=${bottomUrl} err=${result.throwable::class.java.simpleName}: ${result.throwable.message}") }
                                override fun onSuccess(
                                    request: ImageRequest,
                                    result: SuccessResult
                                ) { Log.d("TALRONEX", "[YouTubeScreen] Bottom onSuccess url=${bottomUrl} source=${result.dataSource.name} ${if(result.memoryCacheKey!=null) "memKeyPresent" else "noMemKey"}") }
                            })
                            .build()
                    }
                    // As on the left, each painter state change restarts the logging effect below.
                    val painter = rememberAsyncImagePainter(bottomReq)
                    val state = painter.state
                    LaunchedEffect(state) {
                        val s = painter.state
                        Log.d("TALRONEX", "[YouTubeScreen] Bottom state=${s::class.simpleName} url=${bottomUrl} details=${s}")
                    }
                    // Fit keeps the whole image inside the strip, with black showing around it
                    // when its shape differs.
                    Image(
                        painter = painter,
                        contentDescription = "L-Banner Bottom",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }

        // Error text (if any)
        if (!errorMsg.isNullOrEmpty()) {
            // Aligned top-start and drawn after the overlay, so it sits over the left banner
            // column when that is shown.
            Text(
                text = errorMsg!!,
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
                color = Color.Red
            )
        }

        // Back button
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color(0x55000000),
                contentColor = Color.White
            )
        ) {
            Text("Back")
        }
    }
}

/**
 * Runs a small script in the current document: it sets the page background to black and gives the
 * body, plus any element with id app, left and bottom margins in CSS pixels. Script errors are
 * swallowed inside the page, and exceptions from evaluateJavascript are logged. The change lasts
 * only for the current document, which is why it runs again after each page load.
 */
private fun injectMargins(web: android.webkit.WebView, leftPx: Int, bottomPx: Int) {
    Log.d("TALRONEX", "[injectMargins] Injecting margins - left: ${leftPx}px, bottom: ${bottomPx}px")
    // Push page content away from the banner areas.
    val js = """
        (function() {
          try {
            document.documentElement.style.backgroundColor = '#000000';
            document.body.style.backgroundColor = '#000000';
            document.body.style.marginLeft = '${leftPx}px';
            document.body.style.marginBottom = '${bottomPx}px';
            // Во случај YouTube да има fixed елементи, обиди се да ги поместиш:
            var app = document.getElementById('app');
            if (app && app.style) { app.style.marginLeft = '${leftPx}px'; app.style.marginBottom = '${bottomPx}px'; }
          } catch(e) {}
        })();
    """.trimIndent()
    // The null callback discards the script's result; evaluateJavascript is a WebView call and
    // belongs on the UI thread.
    try { web.evaluateJavascript(js, null) } catch (t: Throwable) {
        Log.e("TALRONEX", "[injectMargins] Error injecting margins: ${t.message}", t)
    }
}
