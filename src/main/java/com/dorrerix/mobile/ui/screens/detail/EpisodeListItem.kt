/*
 * Draws the episode section from MobileDetailUiState: a header, then one of three bodies picked in
 * priority order. While search or detail loading is set, a spinner row shows. Otherwise an empty
 * episode list shows an error or a fallback message, and a non-empty list renders as a horizontal
 * scrolling row. Each cell is handed to MobileEpisodeItem along with the whole list, the watch
 * history, the active match, the film and the play callback.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrerix.mobile.ui.components.MobileSectionHeader
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.theme.DorrerixColors

/** 选集分区：加载中提示、无剧集提示或横向剧集列表。 */
internal class EpisodeListItem(
    private val state: MobileDetailUiState,
    private val history: WatchHistoryItem?,
    private val activeMatch: VodMatchResult?,
    private val onPlayEpisode: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit,
    private val film: FilmCard,
) {
    @Composable
    operator fun invoke(scopeItem: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The count is added only when episodes exist. For example, 3 episodes give a "(3)"
            // suffix, and an empty list shows the bare title.
            MobileSectionHeader(
                if (state.episodes.isNotEmpty()) "选集 (${state.episodes.size})" else "选集",
            )
            when {
                // Loading is checked first. So the spinner replaces any episodes or errors already
                // held in state until both loads have finished.
                state.isSearchLoading || state.isDetailLoading -> Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = DorrerixColors.goldPrimary,
                        strokeWidth = 2.dp,
                    )
                    Text("正在解析播放选集…", color = DorrerixColors.textMuted, fontSize = 13.sp)
                }
                state.episodes.isEmpty() -> Text(
                    text = state.detailError ?: state.searchError
                        ?: "该资源站暂无可播放剧集，请切换上方其他资源站",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = DorrerixColors.textMuted,
                    fontSize = 13.sp,
                )
                else -> LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The list is read once, so every cell receives the same list that the row
                    // iterates over.
                    val episodes = state.episodes
                    // Only the position is passed per cell, and MobileEpisodeItem resolves the
                    // episode itself from items. No key is supplied, so the row tracks cells by
                    // index.
                    itemsIndexed(episodes) { index, episode ->
                        MobileEpisodeItem(
                            items = episodes,
                            history = history,
                            activeMatch = activeMatch,
                            onPlayEpisode = onPlayEpisode,
                            film = film,
                            state = state,
                        )(this, index)
                    }
                }
            }
        }
    }
}
