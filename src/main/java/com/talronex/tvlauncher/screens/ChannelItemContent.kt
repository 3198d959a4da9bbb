/*
 * Draws one channel as a rounded, translucent card for a lazy list, looking the channel up by its
 * index in the list given at construction. The card has a bold title line and a dimmer input and
 * type line. Its Watch button passes that same channel to onWatch. Missing fields show placeholder
 * text instead of being hidden.
 */
package com.talronex.tvlauncher.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talronex.tvlauncher.ui.components.GlowOutlinedButton

// One channel row of the channels list: number, name, input/type info and a Watch button.
class ChannelItemContent(
    private val items: List<ChannelInfo>,
    private val onWatch: (ChannelInfo) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        it: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val ch = items[it]
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color(0x1AFFFFFF),
            tonalElevation = 2.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.2f)),
        ) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A weight of 1 gives the text column whatever width the button leaves, which
                // pushes the button to the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        buildString {
                            // The number is shown only when it is non-null and non-blank, followed
                            // by two spaces: number "5" with name "News" gives "5  News".
                            if (!ch.displayNumber.isNullOrBlank()) append("${ch.displayNumber}  ")
                            append(ch.displayName ?: "—")
                        },
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(2.dp))
                    // A null input id or type shows as "?".
                    Text(
                        "Input: ${ch.inputId ?: "?"}  •  Type: ${ch.type ?: "?"}",
                        color = Color.White.copy(alpha = 0.7f),
                    )
                }
                GlowOutlinedButton(onClick = { onWatch(ch) }, text = "Watch")
            }
        }
    }
}
