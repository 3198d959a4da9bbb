/*
 * Shows the antenna TV screen: on first composition it reads the system TV channel table and then
 * starts a banner controller, and it offers buttons to refresh the list, open a channel-scan
 * screen, open a Live TV app or go back. The channel state, loading flag and message state are
 * created in TvAntennaScreen and passed into refreshChannels, which fills them from loadChannels.
 * openAnyChannelScan and openLiveTv each walk an ordered list of intents, start the first one that
 * resolves to an activity, and return whether that start succeeded. A false result makes the
 * caller show an explanatory message in the info slot.
 */
package com.talronex.tvlauncher.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.talronex.tvlauncher.R
import com.talronex.tvlauncher.ui.UiDefaults
import com.talronex.tvlauncher.controllers.BannerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composes the screen; onWatchChannel receives the TvContract row id of a tapped channel, and
 * onBack is passed straight to the Back button.
 */
@Composable
fun TvAntennaScreen(
    onBack: () -> Unit,
    onWatchChannel: (Long) -> Unit
) {
    val context = LocalContext.current
    // Message line under the buttons; null hides it. Both refreshChannels and the two launcher
    // buttons write it, and the last writer wins.
    val info = remember { mutableStateOf<String?>(null) }
    // Replaced as a whole list by refreshChannels; an empty list hides the count and the list.
    val channels = remember { mutableStateOf<List<ChannelInfo>>(emptyList()) }
    // True only while refreshChannels is waiting on the query; the Refresh button reads it for its
    // label and to ignore presses.
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Remembered so the same controller instance lives across recompositions; it is started in the
    // LaunchedEffect below and cancelled when the screen leaves composition.
    val controller = remember { BannerController("http://panel.example") }
    val banner = controller.spec
    val bannerVisible = controller.visible

    // Fallback sizes apply when the controller has no spec yet, for example 220dp wide and 140dp
    // tall; the overlay is not drawn then because it also requires a non-null banner.
    val leftWidthDp = (banner?.leftWidthDp ?: 220).dp
    val bottomHeightDp = (banner?.bottomHeightDp ?: 140).dp

    // Animating between 0 and the banner size makes the content column slide aside smoothly when
    // the banner appears or disappears, instead of jumping.
    val animatedLeft by animateDpAsState(
        targetValue = if (bannerVisible) leftWidthDp else 0.dp,
        label = "leftPaddingAnim"
    )
    val animatedBottom by animateDpAsState(
        targetValue = if (bannerVisible) bottomHeightDp else 0.dp,
        label = "bottomPaddingAnim"
    )

    // Runs once per entry into composition. The channel query finishes before controller.start is
    // called, because both run in sequence in the same coroutine.
    LaunchedEffect(Unit) {
        refreshChannels(context, loading, info, channels)
        controller.start(context)
    }

    // Pairs with the start above so the controller is cancelled when the screen is removed.
    DisposableEffect(Unit) {
        onDispose { controller.cancel() }
    }

    Box(modifier = Modifier.fillMaxSize()) {

        // LOGO top-left
        Image(
            painter = painterResource(id = R.drawable.ic_logo),
            contentDescription = "Logo",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(24.dp)
                .size(72.dp),
            contentScale = ContentScale.Fit
        )

        // Centered content column, padded away from the banner areas
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 24.dp)
                .padding(start = animatedLeft, end = 0.dp, top = 0.dp, bottom = animatedBottom),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "TV (Antenna)",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = "Скенирањето се прави преку системската TV/DTV апликација. Потоа тука ги листаме каналите од TvProvider.",
                color = Color.White.copy(alpha = 0.75f)
            )

            Spacer(Modifier.height(22.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The loading check stops a second refresh from starting while one is still
                // running; the label shows the same flag.
                GlowOutlinedButton(
                    text = if (loading.value) "Loading…" else "Refresh channels",
                    onClick = {
                        if (!loading.value) scope.launch { refreshChannels(context, loading, info, channels) }
                    }
                )

                // Clears the message when a scan screen was opened, otherwise explains that none
                // could be opened.
                GlowOutlinedButton(
                    text = "Scan / Set up channels",
                    onClick = {
                        val ok = openAnyChannelScan(context)
                        info.value = if (ok) null else {
                            "Не можам да отворам системски Channel Scan UI. На некои HiSilicon боксови скенирањето е во vendor DTV апликација."
                        }
                    }
                )
            }

            Spacer(Modifier.height(10.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same pattern as the scan button, but uses openLiveTv's intent list.
                GlowOutlinedButton(
                    text = "Open Live TV",
                    onClick = {
                        val ok = openLiveTv(context)
                        info.value = if (ok) null else {
                            "Не пронајдов системска Live TV апликација. Провери дали уредот има вграден Live Channels/TV/DTV."
                        }
                    }
                )

                GlowOutlinedButton(
                    text = "Back",
                    onClick = onBack
                )
            }

            // The non-null check guards the !! read below within this same composition.
            if (info.value != null) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = info.value!!,
                    color = Color.White.copy(alpha = 0.9f)
                )
            }

            Spacer(Modifier.height(16.dp))

            // The header shows the count of rows currently held in channels.
            if (channels.value.isNotEmpty()) {
                Text(
                    text = "Пронајдени канали: ${channels.value.size}",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(8.dp))
                // Only the channel id is handed to the caller; the rest of ChannelInfo stays on
                // this screen.
                ChannelsList(channels = channels.value) { ch ->
                    onWatchChannel(ch.id)
                }
            }
        }

        // Overlay banner sits above UI
        AnimatedVisibility(
            visible = bannerVisible && banner != null,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The let guards against a null spec at the moment AnimatedVisibility still shows
            // content during its fade-out.
            banner?.let { b ->
                Box(modifier = Modifier.fillMaxSize()) {
                    // Bottom overlay image
                    val ctx = LocalContext.current
                    // Keyed on the URL so a new request is built only when the bottom image
                    // address changes, not on every recomposition.
                    val reqBottom = remember(b.bottomImageUrl) {
                        ImageRequest.Builder(ctx).data(b.bottomImageUrl).build()
                    }
                    val painterBottom = rememberAsyncImagePainter(reqBottom)
                    // Uses the target size rather than the animated padding, so the image has its
                    // final height while the column padding is still animating.
                    Image(
                        painter = painterBottom,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(bottomHeightDp),
                        contentScale = ContentScale.Fit
                    )

                    // Left overlay image
                    val reqLeft = remember(b.leftImageUrl) {
                        ImageRequest.Builder(ctx).data(b.leftImageUrl).build()
                    }
                    val painterLeft = rememberAsyncImagePainter(reqLeft)
                    // Anchored at the vertical centre of the left edge, spanning the full height
                    // at the banner's left width.
                    Image(
                        painter = painterLeft,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxHeight()
                            .width(leftWidthDp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/**
 * Outlined white button with a soft translucent halo drawn behind it; used for every action on
 * this screen.
 */
@Composable
private fun GlowOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(UiDefaults.ButtonCornerRadius.dp)
    // drawBehind sits before the padding in the chain, so the halo covers the full padded area,
    // reaching 6dp beyond the button on each side and 2dp above and below.
    val glow = Modifier
        .drawBehind {
            // Translucent fill over the whole area, with rounded corners matching the button
            // shape.
            drawRoundRect(
                color = Color.White.copy(alpha = 0.14f),
                cornerRadius = CornerRadius(UiDefaults.ButtonCornerRadius.dp.toPx())
            )
            // The 10dp stroke is centred on the area edge, so half of it falls inside and half
            // outside the area.
            drawRoundRect(
                color = Color.White.copy(alpha = 0.24f),
                cornerRadius = CornerRadius(UiDefaults.ButtonCornerRadius.dp.toPx()),
                style = Stroke(width = 10.dp.toPx())
            )
        }

    // The 52dp minimum height includes the 2dp vertical padding, which leaves at least 48dp for
    // the button itself.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .then(glow)
            .defaultMinSize(minHeight = 52.dp)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        shape = shape,
        border = BorderStroke(2.dp, Color.White),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White
        )
    ) {
        Text(text)
    }
}

/**
 * Lists the channels and reports the tapped ChannelInfo through onWatch.
 */
@Composable
private fun ChannelsList(channels: List<ChannelInfo>, onWatch: (ChannelInfo) -> Unit) {
    // The 460dp height cap keeps the list inside the centred column and makes longer lists scroll
    // within it.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 460.dp)
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Rows are keyed by channel id; ChannelItemContent draws each one.
        items(
            channels.size,
            key = ItemKeyAt({ it.id }, channels),
            contentType = ItemContentTypeAt(DefaultContentType, channels)
        ) { ChannelItemContent(channels, onWatch).invoke(this, it) }
    }
}

/**
 * The query runs on the IO dispatcher, so the loading flag shows on screen until it returns.
 */
private suspend fun refreshChannels(
    context: Context,
    loading: MutableState<Boolean>,
    info: MutableState<String?>,
    channels: MutableState<List<ChannelInfo>>
) {
    // Set on the caller's thread before the IO switch, so the Refresh label and its press guard
    // change right away.
    loading.value = true
    info.value = null

    // The content-resolver query runs off the main thread, and the call suspends until the whole
    // list is built.
    val list = withContext(Dispatchers.IO) { loadChannels(context) }

    // Cleared before the results are assigned. An empty result also sets the message, so the user
    // sees why no list appears.
    loading.value = false
    if (list.isEmpty()) {
        info.value =
            "Clean во системската ТВ база. Прво пушти Channel Scan (DVB-T/C) преку системската TV/DTV апликација."
    }
    // Assigned even when empty, so a refresh that finds nothing removes any list shown before.
    channels.value = list
}

/**
 * Reads every row of the system channel table with only five columns, in display-number order; a
 * null cursor yields an empty list.
 */
private fun loadChannels(context: Context): List<ChannelInfo> {
    val cr = context.contentResolver
    val uri = TvContract.Channels.CONTENT_URI
    val proj = arrayOf(
        TvContract.Channels._ID,
        TvContract.Channels.COLUMN_DISPLAY_NAME,
        TvContract.Channels.COLUMN_DISPLAY_NUMBER,
        TvContract.Channels.COLUMN_INPUT_ID,
        TvContract.Channels.COLUMN_TYPE
    )
    val out = mutableListOf<ChannelInfo>()

    // The sort clause is passed to the provider as an SQL ORDER BY fragment.
    val sort = "${TvContract.Channels.COLUMN_DISPLAY_NUMBER} ASC"

    // use closes the cursor even when reading a row throws.
    cr.query(uri, proj, null, null, sort)?.use { c ->
        val idxId = c.getColumnIndex(TvContract.Channels._ID)
        val idxName = c.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)
        val idxNum = c.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NUMBER)
        val idxInput = c.getColumnIndex(TvContract.Channels.COLUMN_INPUT_ID)
        val idxType = c.getColumnIndex(TvContract.Channels.COLUMN_TYPE)
        // One ChannelInfo is built per cursor row, in cursor order, so the list keeps the
        // provider's sort.
        while (c.moveToNext()) {
            out.add(
                ChannelInfo(
                    id = c.getLong(idxId),
                    displayName = c.getString(idxName),
                    displayNumber = c.getString(idxNum),
                    inputId = c.getString(idxInput),
                    type = c.getString(idxType)
                )
            )
        }
    }
    return out
}

/**
 * Tries each known scan or setup entry point in turn and returns true only when one was started.
 */
private fun openAnyChannelScan(context: Context): Boolean {
    // Order matters: generic actions come first, then specific activities, then plain launch
    // intents. A missing package makes getLaunchIntentForPackage return null, which becomes an
    // empty Intent that the loop skips.
    val attempts = listOf(
        // Официјални/системски "setup" патишта (некои TV)
        Intent("com.google.android.tv.action.SETUP_INPUTS"),
        Intent("android.media.tv.action.INITIALIZE_PROGRAMS"),
        Intent("android.media.tv.action.SETUP_TV_INPUT"),
        Intent("android.settings.TV_INPUT_SETTINGS"),
        Intent("android.settings.CHANNEL_INPUTS_SETTINGS"),

        // Google TV / TvSettings
        Intent().apply { setClassName("com.google.android.tv", "com.google.android.tv.settings.TvInputSettingsActivity") },

        Intent(Intent.ACTION_VIEW, TvContract.Channels.CONTENT_URI),

        // Vendor (може да ги нема на уредот)
        Intent().setClassName("com.droidlogic.tvinput", "com.droidlogic.dtvkit.settings.ScanActivity"),
        Intent().setClassName("com.droidlogic.tvinput", "com.droidlogic.dtvkit.settings.ChannelInfoActivity"),
        Intent().setClassName("com.droidlogic.tv", "com.droidlogic.tv.settings.ChannelScanActivity"),
        Intent().setClassName("com.droidlogic.tv", "com.droidlogic.tv.settings.DtvSettingsActivity"),

        Intent().setClassName("com.hisilicon.dtv", "com.hisilicon.dtv.ui.ScanActivity"),
        Intent().setClassName("com.hisilicon.tv", "com.hisilicon.tv.activity.ChannelScanActivity"),
        Intent().setClassName("com.hisilicon.dtvplayer", "com.hisilicon.dtvplayer.ScanActivity"),

        // Системски Live TV апликации
        context.packageManager.getLaunchIntentForPackage("com.android.tv") ?: Intent(),
        context.packageManager.getLaunchIntentForPackage("com.google.android.tv") ?: Intent()
    )

    // Stops at the first intent that resolves; if starting it throws, the result is false and
    // later entries are not tried.
    for (base in attempts) {
        // The copy keeps the list entries unchanged. NEW_TASK lets startActivity work when the
        // context is not an Activity.
        val i = Intent(base).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // Skips entries with nothing to resolve, such as the empty Intent() fallbacks from missing
        // packages.
        if (i.action.isNullOrBlank() && i.component == null && i.data == null) continue
        // Checking for a resolving activity first avoids throwing for the common case where a
        // listed component does not exist on this device.
        val ok = i.resolveActivity(context.packageManager) != null
        if (ok) {
            // resolveActivity can succeed and startActivity still fail, for example when the
            // target is not exported (SecurityException); either failure returns false.
            return try {
                context.startActivity(i)
                true
            } catch (_: ActivityNotFoundException) {
                false
            } catch (_: SecurityException) {
                false
            }
        }
    }
    // Reached when no entry resolved to any activity.
    return false
}

/**
 * Opens a Live TV app, trying the channel-content VIEW intent and then known packages' launch
 * intents; returns whether one started.
 */
private fun openLiveTv(context: Context): Boolean {
    // Each missing package turns into an empty Intent, which the loop below skips; e.g. if only
    // the fourth package is installed, three entries are skipped and the fourth is started.
    val attempts = listOf(
        Intent(Intent.ACTION_VIEW, TvContract.Channels.CONTENT_URI),
        context.packageManager.getLaunchIntentForPackage("com.android.tv") ?: Intent(),
        context.packageManager.getLaunchIntentForPackage("com.google.android.tv") ?: Intent(),

        // Vendor
        context.packageManager.getLaunchIntentForPackage("com.droidlogic.tv") ?: Intent(),
        context.packageManager.getLaunchIntentForPackage("com.mitv.tv.tvplayer") ?: Intent(),
        context.packageManager.getLaunchIntentForPackage("com.hisilicon.dtvplayer") ?: Intent()
    )

    // Same first-resolving-wins loop as openAnyChannelScan: the first intent that resolves decides
    // the result.
    for (base in attempts) {
        val i = Intent(base).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        if (i.action.isNullOrBlank() && i.component == null && i.data == null) continue
        val ok = i.resolveActivity(context.packageManager) != null
        if (ok) {
            // Any exception from startActivity is turned into false, so the caller shows its
            // message instead of crashing.
            return try {
                context.startActivity(i)
                true
            } catch (_: Exception) {
                false
            }
        }
    }
    // Reached when none of the intents resolved to an activity.
    return false
}
