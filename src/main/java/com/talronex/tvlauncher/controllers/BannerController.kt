/*
 * Runs a repeating show-and-hide cycle for a banner. start reads a banner URL from the runtime
 * manifest, loads the spec, then switches visible on for the spec duration and off for the restore
 * delay. On each show, registered callbacks receive the WebView with left and bottom pixel
 * margins; on each hide they receive zeros. spec and visible are Compose state, so readers
 * recompose when they change, and cancel stops the loop.
 */
package com.talronex.tvlauncher.controllers

import android.content.Context
import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talronex.tvlauncher.model.LBannerSpec
import com.talronex.tvlauncher.utils.RuntimeConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BannerController(private val platformBase: String) {

	/**
	 * Starts with empty image URLs and keeps them if the manifest URL is blank or the fetch fails;
	 * the loop still runs using this spec's duration.
	 */
	var spec by mutableStateOf(LBannerSpec("", ""))
		private set

	// Признак видимости баннера
	var visible by mutableStateOf(false)
		private set

	private var job: Job? = null

	private var webView: WebView? = null

	// Callbacks для применения margins на подписанных WebView
	private val callbacks = mutableListOf<(WebView, Int, Int) -> Unit>()

	/**
	 * Duplicates are kept, so a callback added twice runs twice on each show and hide.
	 */
	fun addCallback(callback: (WebView, Int, Int) -> Unit) {
		callbacks.add(callback)
		Log.d("TALRONEX", "[BannerController.addCallback] totalCallbacks=${callbacks.size}")
	}

	fun start(
		context: Context,
		webView: WebView? = null,
		defaultDurationSec: Int = 10,
		restoreDelaySec: Int = 60
	) {
		this.webView = webView
		Log.d("TALRONEX", "[BannerController.start] called with duration=${defaultDurationSec}, restore=${restoreDelaySec}")
		// Runs on the main dispatcher because it sets state and calls the WebView callbacks. Both
		// catch blocks rethrow CancellationException, so cancel ends the loop instead of being
		// logged as an error.
		job = CoroutineScope(Dispatchers.Main).launch {
			try {
				val bannerUrl = RuntimeConfig.bannerUrlFromManifest(platformBase)
				Log.d("TALRONEX", "[BannerController.start] Banner URL from manifest: $bannerUrl")
				
				if (!bannerUrl.isNullOrBlank()) {
					Log.d("TALRONEX", "[BannerController.start] Loading banner spec from URL: $bannerUrl")
					try {
						spec = LBannerSpec.fetch(context, bannerUrl)
						Log.d("TALRONEX", "[BannerController.start] Banner spec loaded successfully")
					} catch (e: CancellationException) {
						throw e
					} catch (e: Exception) {
						Log.e("TALRONEX", "[BannerController.start] Failed to load banner spec: ${e.message}", e)
					}
				} else {
					Log.w("TALRONEX", "[BannerController.start] Banner URL is empty or null")
				}
				
				Log.d("TALRONEX", "[BannerController.start] Banner spec - left: '${spec.leftImageUrl}', bottom: '${spec.bottomImageUrl}', duration: ${spec.durationSec}s")

				// Both periods are clamped to at least one second; for example, durationSec 0
				// gives 1000 ms and restoreDelaySec 60 gives 60000 ms.
				val durMs = spec.durationSec.coerceAtLeast(1) * 1000L
				val offMs = restoreDelaySec.coerceAtLeast(1) * 1000L

				// Ends only through cancellation or an exception; each delay is where cancellation
				// takes effect.
				while (true) {
					// Показать
					visible = true
					Log.d("TALRONEX", "[BannerController.start] Visible for ${durMs / 1000}s")

					// Применяем отступы при показе
					webView?.let { wv ->
						val leftPxValue = leftPx()
						val bottomPxValue = bottomPx()
						Log.d("TALRONEX", "[BannerController.start] Re-applying margins on show l=${leftPxValue}px b=${bottomPxValue}px")
						callbacks.forEach { callback ->
							callback(wv, leftPxValue, bottomPxValue)
						}
					}

					delay(durMs)

					// Скрыть
					visible = false
					webView?.let { wv ->
						Log.d("TALRONEX", "[BannerController.start] Hiding banner, clearing margins")
						callbacks.forEach { callback ->
							callback(wv, 0, 0)
						}
					}
					Log.d("TALRONEX", "[BannerController.start] Hidden, restoring in ${offMs / 1000}s")

					delay(offMs)
				}
			} catch (e: CancellationException) {
				throw e
			} catch (e: Throwable) {
				Log.e("TALRONEX", "[BannerController.start] Error in banner loop", e)
				// На всякий случай гарантируем видимость
				visible = true
			}
		}
	}

	/**
	 * Callbacks are not called here, so margins set on the last show stay on the WebView.
	 */
	fun cancel() {
		Log.d("TALRONEX", "[BannerController.cancel] called")
		job?.cancel()
		job = null
		visible = false
	}

	private fun leftPx(): Int {
		// Converted like the bottom margin. Example: leftWidthDp 200 gives 400.
		return spec.leftWidthDp * 2
	}

	/**
	 * Uses the same factor as leftPx; for example, bottomHeightDp 90 gives 180.
	 */
	private fun bottomPx(): Int {
		return spec.bottomHeightDp * 2
	}

}
