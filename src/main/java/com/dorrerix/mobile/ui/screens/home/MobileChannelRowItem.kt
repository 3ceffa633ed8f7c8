/*
 * Draws a horizontally scrolling row of channel chips from state.data.channels, and tapping a chip
 * passes that channel to onSelectChannel. invoke is called as one item of an enclosing lazy list,
 * and the scope it receives is not read.
 */
package com.dorrerix.mobile.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens

/** 频道横滑行，键为频道路径，路径为空时用标题。 */
internal class MobileChannelRowItem(
    private val state: MobileHomeUiState,
    private val onSelectChannel: (TvChannel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        // The 16 dp side padding scrolls with the chips, and the chips sit 8 dp apart.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A channel with a blank path is keyed by its title, so a path of "" and a title of
            // "News" give the key "News". Two channels that produce the same key make the lazy row
            // fail on a duplicate key. The clip comes before the background so the glass fill
            // takes the rounded shape. The padding comes after clickable, so the whole padded chip
            // responds to taps.
            items(state.data.channels, key = { it.path.ifBlank { it.title } }) { ch ->
                Box(
                    Modifier
                        .clip(DorrerixDimens.corner2Px)
                        .background(DorrerixColors.glassBase)
                        .border(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineRimBrush, DorrerixDimens.corner2Px)
                        .clickable { onSelectChannel(ch) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    // Only the title is shown, so each chip's width is its text plus 14 dp on each
                    // side.
                    Text(ch.title, color = DorrerixColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
