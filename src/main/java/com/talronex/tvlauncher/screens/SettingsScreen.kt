/*
 * Builds a two-column settings screen: a 300 dp menu on the left selects one of five panes on the
 * right, and a Back button floats over the bottom-right corner. The menu index is the only state
 * the screen keeps. Each pane keeps its own remembered state, which is lost when the index changes
 * because that branch leaves composition, so an unsaved region pick or fresh device readings are
 * not kept. Leaving the screen, opening system settings and storing data are handled by callbacks
 * or helpers outside this file; region saving and device polling run in coroutines. RegionChip and
 * GlowOutlinedButton give the panes a shared white-outlined look.
 */
package com.talronex.tvlauncher.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talronex.tvlauncher.ui.UiDefaults
import com.talronex.tvlauncher.ui.theme.RedAccent
import com.talronex.tvlauncher.utils.DeviceUtils
import com.talronex.tvlauncher.utils.RuntimeConfig
import kotlinx.coroutines.launch

/**
 * Pairs of two-letter code and display name, sorted by name. RegionPane splits the list into rows
 * of three, so these 24 entries make eight full rows. The code half is compared with the selection
 * and passed on when saving.
 */
private val EUROPE_REGIONS = listOf(
    "AL" to "Albania",
    "AT" to "Austria",
    "BE" to "Belgium",
    "BA" to "Bosnia and Herzegovina",
    "BG" to "Bulgaria",
    "HR" to "Croatia",
    "CZ" to "Czechia",
    "DK" to "Denmark",
    "FI" to "Finland",
    "FR" to "France",
    "HU" to "Hungary",
    "IT" to "Italy",
    "ME" to "Montenegro",
    "NL" to "Netherlands",
    "MK" to "North Macedonia",
    "NO" to "Norway",
    "PL" to "Poland",
    "RO" to "Romania",
    "RS" to "Serbia",
    "SK" to "Slovakia",
    "SI" to "Slovenia",
    "SE" to "Sweden",
    "CH" to "Switzerland",
    "GB" to "United Kingdom"
)

/**
 * Takes three callbacks and keeps the selected menu index. The content pane is chosen by that
 * index, and the Back button is drawn over both columns.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    openWifiSettings: () -> Unit,
    openAntennaSettings: () -> Unit
) {
    // This scope belongs to the whole screen, not to RegionPane, so a region write started through
    // it keeps running after the user switches to another pane.
    val scope = rememberCoroutineScope()
    // Index into menu, from 0 to 4; it starts at 0, so the Language pane shows first.
    var selected by remember { mutableStateOf(0) }
    // The order of these titles must match the numbers in the when at 124; reordering only this
    // list would open the wrong pane.
    val menu = listOf("Language", "Wi-Fi Network", "Region", "Antenna", "Device Info")

    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .width(300.dp)
                    .fillMaxHeight()
                    .background(UiDefaults.BackgroundDark)
                    .padding(12.dp)
            ) {
                Text("Settings", color = Color.White, style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 8.dp, top = 8.dp, bottom = 8.dp))
                Spacer(Modifier.height(8.dp))
                menu.forEachIndexed { i, title ->
                    val isSel = i == selected
                    // A click sets the selection. focusable lets the D-pad reach the row, but
                    // focus alone does not change which pane is shown.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .background(
                                if (isSel) Color.White.copy(alpha = 0.06f) else Color.Transparent,
                                RoundedCornerShape(12.dp)
                            )
                            .clickable { selected = i }
                            .focusable()
                        , verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The bar stays 2 dp wide even when transparent, so the title does not
                        // shift sideways when its row is selected.
                        Box(Modifier
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(if (isSel) RedAccent else Color.Transparent))
                        Text(title, color = Color.White, modifier = Modifier.padding(horizontal = 16.dp))
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
            // weight(1f) gives the content pane all the width left over after the 300 dp menu.
            Box(Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(24.dp)) {
                // selected is only set from menu indices, so one of these five branches always
                // matches.
                when(selected) {
                    0 -> LanguagePane { lang -> ApplyLocale(lang) }
                    1 -> WifiPane(openWifiSettings)
                    2 -> RegionPane { ctx, region -> scope.launch{ setRegionPref(ctx, region) } }
                    3 -> AntennaPane(openAntennaSettings)
                    4 -> DeviceInfoPane()
                }
            }
        }
        // Declared after the Row inside the same Box, so it draws above the panes. align comes
        // before padding, so the 24 dp inset is measured from the bottom-right corner.
        GlowOutlinedButton(onClick = onBack, text = "Back", modifier = Modifier.align(
            Alignment.BottomEnd).padding(24.dp))
    }
}

@Composable
private fun LanguagePane(onSet: (String)->Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Choose language", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            GlowOutlinedButton(onClick = { onSet("en") }, text = "English")
        }
        Text("Language applies within the app.", color = Color.White.copy(alpha = 0.7f))
    }
}

@Composable
private fun WifiPane(openWifiSettings: ()->Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Change Wi-Fi network", color = Color.White, style = MaterialTheme.typography.titleLarge)
        GlowOutlinedButton(onClick = openWifiSettings, text = "Open Wi-Fi Settings")
    }
}

@Composable
private fun RegionPane(onSetRegion: (Context, code: String) -> Unit) {
    val context = LocalContext.current
    // Starts at "MK" every time the pane is entered. Picking a chip only changes this value;
    // nothing is stored until Save.
    val currentState = remember { mutableStateOf("MK") }
    var current by currentState
    // null, or an empty string, means no message is shown; picking another chip clears it.
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    // Blocks a second save while one is running; it changes only through the state passed to
    // saveRegion.
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Set region", color = Color.White, style = MaterialTheme.typography.titleLarge)

        // --- Region chips, three per row ---
        val rows = EUROPE_REGIONS.chunked(3)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each row holds up to three pairs from chunked(3).
            rows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Destructures each pair, so code is the two-letter key and name is the
                    // display label.
                    row.forEach { (code, name) ->
                        RegionChip(
                            code = code,
                            name = name,
                            selected = current == code,
                            onClick = { current = code; status = null }
                        )
                    }
                }
            }
        }

        // --- Save button ---
        GlowOutlinedButton(
            onClick = {
                if (saving) return@GlowOutlinedButton

                scope.launch{ saveRegion(onSetRegion, context, savingState, currentState, statusState) }
            },
            text = if (saving) "Saving..." else "Save Region",
        )

        // A text containing "✅" is shown green; any other non-empty text is shown red.
        status?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = if (it.contains("✅")) Color(0xFF9CCC65) else Color(0xFFE57373))
        }


    }
}

@Composable
private fun DeviceInfoPane() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Read once per entry into composition and not held in state, so the ID is never refreshed
    // while the pane stays open.
    val id = remember { DeviceUtils.getDeviceId(context) }
    // The values held in state can be replaced by pollDeviceInfo, and each replacement recomposes
    // the text that shows them.
    val temp = remember { mutableStateOf(DeviceUtils.getDeviceTemperature(context)) }
    val isOnline = remember { mutableStateOf(DeviceUtils.isOnline(context)) }
    val ip = remember { mutableStateOf(DeviceUtils.getIpAddress(context)) }
    val publicIp = remember { mutableStateOf(RuntimeConfig.publicIp) }
    val soc = remember { mutableStateOf(DeviceUtils.getSocName()) }

    // Runs once per entry into composition; the values above are shown immediately and replaced
    // once pollDeviceInfo writes into these state holders.
    LaunchedEffect(Unit) {
        // The job runs in the pane's own scope, so it is cancelled when the pane leaves
        // composition, for example when another menu entry is picked.
        scope.launch { pollDeviceInfo(context, isOnline, temp, ip, soc, publicIp) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Device Info", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Text("Device ID: $id", color = Color.White.copy(alpha = 0.9f))
        Text("SoC/CPU: ${soc.value}", color = Color.White.copy(alpha = 0.9f))
        // A reading of 0 or below shows "N/A". A reading of 41.26 is shown as "41.3 °C".
        Text(if (temp.value > 0f) "Temperature: ${"%.1f".format(temp.value)} °C" else "Temperature: N/A", color = Color.White.copy(alpha = 0.9f))
        Text("Online status: ${if (isOnline.value) "✅ Online" else "❌ Offline"}", color = Color.White)
        // Called on every recomposition rather than held in state, so this line only refreshes
        // when another state change redraws the pane.
        Text("Connection: ${DeviceUtils.connectionType(context)}", color = Color.White.copy(alpha = 0.8f))
        Text("IP Address: ${ip.value}", color = Color.White.copy(alpha = 0.9f))
        // A null public IP shows "N/A".
        Text("Public IP Address: ${publicIp.value ?: "N/A"}", color = Color.White.copy(alpha = 0.9f))
    }
}

/** A region chip with a white radial glow that is stronger when selected */
@Composable
private fun RegionChip(code: String, name: String, selected: Boolean, onClick: ()->Unit) {
    val shape = RoundedCornerShape(UiDefaults.ChipCornerRadius.dp)
    // A selected chip gets a 2 dp solid white border, and the others get a 1 dp border at 60%
    // opacity.
    val border = if (selected) BorderStroke(2.dp, Color.White) else BorderStroke(1.dp, Color.White.copy(alpha = 0.6f))
    val glowAlpha = if (selected) 0.30f else 0.18f

    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .defaultMinSize(minHeight = 44.dp)
            .drawBehind {
                // The glow goes from glowAlpha white at the centre to transparent at radius 0.55 ×
                // the larger side. A 200×44 chip gets radius 110, so the glow fades out just past
                // its left and right edges.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color.White.copy(alpha = glowAlpha), Color.Transparent),
                        center = center,
                        radius = size.maxDimension * 0.55f
                    )
                )
            },
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Transparent, contentColor = Color.White),
        border = border
    ) {
        // The label shows the name and then the code, for example "Austria (AT)".
        Text("$name ($code)")
    }
}

/**
 * Shows a heading and one button that hands off to openAntennaSettings.
 */
@Composable
private fun AntennaPane(openAntennaSettings: ()->Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Antenna setup", color = Color.White, style = MaterialTheme.typography.titleLarge)
        GlowOutlinedButton(onClick = openAntennaSettings, text = "Open Channel Scan / TV Settings")
    }
}


/** Outlined button with a white border */
@Composable
private fun GlowOutlinedButton(onClick: () -> Unit, text: String, modifier: Modifier = Modifier) {
    // Shares the white-outline style with RegionChip but always uses a 2 dp solid border and has
    // no glow.
    val shape = RoundedCornerShape(UiDefaults.ButtonCornerRadius.dp)
    val border = BorderStroke(2.dp, Color.White)

    // The caller's modifier is applied first, so the Back button's alignment and inset come before
    // this 52 dp minimum height and the extra 6 dp by 2 dp padding.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .defaultMinSize(minHeight = 52.dp)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Transparent, contentColor = Color.White),
        border = border
    ) { Text(text) }
}
