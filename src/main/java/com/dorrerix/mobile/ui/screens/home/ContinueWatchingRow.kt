/*
 * Draws the resume-watching section of the mobile home screen: a header above a horizontally
 * scrolling row with one history card per entry in state.data.continueWatching. Tapping a card
 * passes its WatchHistoryItem to onResumeHistory. It is invoked with a LazyItemScope, so it is
 * meant to run as the content of one item in an outer lazy list, though the scope is not used
 * inside.
 */
package com.dorrerix.mobile.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.dorrerix.mobile.ui.components.MobileSectionHeader
import com.dorrerix.tv.data.api.WatchHistoryItem

@Immutable
private class ContinueWatchingRow(
    private val state: MobileHomeUiState,
    private val onResumeHistory: (WatchHistoryItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            MobileSectionHeader(title = "继续观看")
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are read by index from continueWatching, and LazyRow needs unique keys, so
                // no two entries may share content id, vod id and title.
                items(
                    count = state.data.continueWatching.size,
                    // Key built from content id, vod id and title
                    key = { index ->
                        val item = state.data.continueWatching[index]
                        "${item.contentId}_${item.vodId}_${item.title}"
                    },
                    contentType = NullContentType,
                ) { index ->
                    val item = state.data.continueWatching[index]
                    // Keyed on both callback and item, the remembered lambda stays the same
                    // instance across recompositions until one of them changes.
                    val resumeClick = remember(onResumeHistory, item) {
                        { onResumeHistory(item) }
                    }
                    MobileHistoryCard(
                        item = item,
                        onClick = resumeClick,
                    )
                }
            }
        }
    }
}
