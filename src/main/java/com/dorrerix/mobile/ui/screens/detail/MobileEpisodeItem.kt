/*
 * Draws one episode chip for a lazy list row at a given index. The label comes from items[index],
 * and the highlight compares that same index with the watch history. A click hands state.episodes
 * and the index to onPlayEpisode, so the index must also be valid in that list.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens

/**
 * 集数网格 item 组件。每个集数一个 Surface chip；当前 index == history.episode 时金色
 * 圆角高亮。点击 → onPlayEpisode 起播（activeMatch 为空时不响应）。
 */
internal class MobileEpisodeItem(
    private val items: List<VodEpisode>,
    private val history: WatchHistoryItem?,
    private val activeMatch: VodMatchResult?,
    private val onPlayEpisode: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit,
    private val film: FilmCard,
    private val state: MobileDetailUiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must pass an index below items.size.
        val ep = items[index]
        // Treats history.episode as zero-based: an episode of 0 highlights the first chip.
        val isLastWatched = history != null && history.episode == index
        // Keying remember on these values keeps the same lambda across recompositions until one of
        // them changes, so a new match or state gives a fresh lambda.
        val onClick: () -> Unit =
            remember(activeMatch, onPlayEpisode, film, state, index) {
                {
                    // With no active match the click is swallowed. Otherwise it always passes 0L
                    // as the final argument.
                    activeMatch?.let { match ->
                        onPlayEpisode(
                            film,
                            match,
                            state.episodes,
                            index,
                            0L,
                        )
                    }
                }
            }
        // Fill, rim brush and text colour all switch on the same isLastWatched flag.
        Surface(
            onClick = onClick,
            shape = DorrerixDimens.corner2Px,
            color = if (isLastWatched) DorrerixColors.goldPrimary.copy(alpha = 0.22f) else DorrerixColors.glassBase,
            border =
                BorderStroke(
                    DorrerixDimens.hairlineWidth,
                    if (isLastWatched) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush,
                ),
        ) {
            // A blank name falls back to a one-based label, so index 2 reads 第3集.
            Text(
                text = ep.name.ifBlank { "第${index + 1}集" },
                color = if (isLastWatched) DorrerixColors.goldLight else DorrerixColors.textPrimary,
                fontSize = 13.sp,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
    }
}
