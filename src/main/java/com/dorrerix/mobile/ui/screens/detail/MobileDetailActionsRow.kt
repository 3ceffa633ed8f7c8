/*
 * Lays out the detail screen's action row: a wide play button whose label and enabled state come
 * from the UI state, watch history and active match, with a favorite toggle beside it and an
 * optional error line below. Both buttons only forward taps to the callbacks the caller supplies.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrerix.mobile.ui.components.MobileGoldButton
import com.dorrerix.mobile.ui.components.MobileOutlineButton
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.theme.DorrerixColors

@Composable
fun LazyItemScope.MobileDetailActionsRow(
    state: MobileDetailUiState,
    activeMatch: VodMatchResult?,
    history: WatchHistoryItem?,
    onQuickPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Playing is possible when an active match has episodes, or any sources or matches exist,
        // or watch history is present; history alone is enough to enable the button.
        val canPlay =
          (activeMatch != null && state.episodes.isNotEmpty()) ||
            state.sources.isNotEmpty() ||
            state.matches.isNotEmpty() ||
            history != null
        // Progress above 5.0 becomes a resume position scaled by 1000, so 12.5 gives 12500;
        // progress at or below 5.0, or no history, gives 0, and the label then reads as a fresh
        // play.
        val resume = if (history != null && history.progress > 5.0) (history.progress * 1000).toLong() else 0L
        MobileGoldButton(
          text = when {
            // Branch order matters: an in-progress match outranks the no-source text, which
            // outranks the resume label.
            state.quickPlaying -> "正在匹配片源…"
            !canPlay -> "暂无可播源"
            resume > 0L -> {
              // A blank label falls back to the episode number
              val label = history?.let { h ->
                h.episodeLabel.let { if (it.isBlank()) "第${h.episode + 1}集" else it }
              } ?: ""
              if (label.isNotBlank()) "继续观看 · $label" else "继续观看"
            }
            else -> "立即播放"
          },
          icon = Icons.Rounded.PlayArrow,
          enabled = canPlay,
          loading = state.quickPlaying,
          onClick = onQuickPlay,
          modifier = Modifier.weight(1f),
        )
        MobileOutlineButton(
          text = if (state.isFavorited) "已收藏" else "收藏",
          icon = if (state.isFavorited) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
          active = state.isFavorited,
          onClick = onToggleFavorite,
        )
      }
      // The error text shows only when it is non-null and not blank; otherwise nothing is drawn
      // under the buttons.
      state.quickPlayError?.takeIf { it.isNotBlank() }?.let { message ->
        Text(text = message, color = DorrerixColors.danger, fontSize = 12.5.sp)
      }
    }
}
