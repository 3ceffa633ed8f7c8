/*
 * Draws the episode picker as a header with the episode count and a horizontal row of selectable
 * chips. The shared list state supplies the chips and the shared int state holds the selected
 * index. A tap writes that index into the shared state. Because both values are Compose state read
 * during composition, this row recomposes when either one changes, and other readers of
 * currentEpIdx see the new choice.
 */
package com.dorrerix.mobile.ui.screens.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorrerix.mobile.ui.components.MobileSectionHeader
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens

// 选集 LazyRow：单个 item { … } 内嵌入 LazyRow，itemsIndexed 保证只组合可见 chip。
internal class EpisodeSectionItem(
    private val episodes: MutableState<List<VodEpisode>>,
    private val currentEpIdx: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The count comes from the same list the row iterates, so it matches the number of
                // chips.
                MobileSectionHeader("选集 (${episodes.value.size})")
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // For example, index 0 with a blank name is shown as 第1集, and a
                    // seven-character name is cut to its first six characters.
                    itemsIndexed(episodes.value) { index, ep ->
                        val active = index == currentEpIdx.intValue
                        // An active chip gets a translucent gold fill, a gold rim and gold text;
                        // the other chips use the glass base, the plain rim and the default text
                        // colour.
                        Surface(
                            onClick = {
                                currentEpIdx.intValue = index
                            },
                            shape = DorrerixDimens.corner2Px,
                            color = if (active) DorrerixColors.goldPrimary.copy(alpha = 0.22f) else DorrerixColors.glassBase,
                            border =
                                BorderStroke(
                                    DorrerixDimens.hairlineWidth,
                                    if (active) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush,
                                ),
                        ) {
                            // 集名为空时显示“第N集”，最多取 6 个字符。
                            Text(
                                text = (ep.name.ifBlank { "第${index + 1}集" }).take(6),
                                style =
                                    MaterialTheme.typography.labelMedium.copy(
                                        color = if (active) DorrerixColors.goldPrimary else Color.Unspecified,
                                    ),
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
    }
}
