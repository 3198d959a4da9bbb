package com.talronex.tvlauncher.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Detailed wifi row: focus handling, surface and border, signal and lock details.
@Composable
private fun WifiRowDetailed(ssid: String, secure: Boolean, level: Int, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    var focused by remember { mutableStateOf(false) }
    val borderColor = Color(0x22FFFFFF)

    // onFocusChanged sits before focusable so it sees focus changes of that focusable node. Placed
    // after it, the callback would not get the row's focus.
    Surface(
        color = Color(0xFF0D0D0D),
        tonalElevation = 2.dp,
        shadowElevation = 0.dp,
        shape = shape,
        border = BorderStroke(1.dp, borderColor),
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .focusable()
    ) {
        // The left column is weighted 1f, so it takes all spare width and pushes the signal bars
        // and Connect button to the right edge at their natural size.
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Left: name + lock next to it
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(ssid, color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(8.dp))
                    // The 8dp spacer plus 6dp start padding leaves a 14dp gap between the name and
                    // the lock.
                    if (secure) { Text("🔒", modifier = Modifier.padding(start = 6.dp)) }
                }
                Text(
                    buildString {
                        // The level is shown as given, with no clamping. For example, a secured
                        // level 3 reads "Signal: 3/5 • Secured".
                        append("Signal: ").append(level).append("/5")
                        if (secure) append(" • Secured")
                    },
                    color = Color(0xCCFFFFFF)
                )
            }
            // Middle: signal bars
            SignalBars(level)
            Spacer(Modifier.width(12.dp))
            // Right: connect button
            GlowOutlinedButton(text = "Connect", onClick = onClick)
        }
    }
}
