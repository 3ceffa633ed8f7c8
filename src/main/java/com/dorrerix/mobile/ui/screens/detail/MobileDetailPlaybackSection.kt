/*
 * Renders the playback part of the detail screen as horizontal chip rows drawn from
 * MobileDetailUiState. The first row lists every source and highlights the one whose key equals
 * activeSourceKey. A second row, for the active source's results, appears only when there are
 * several. Taps only call onSelectSource or onSelectVodItem, so a highlight moves once the caller
 * updates the state.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dorrerix.mobile.ui.components.MobileGlassChip
import com.dorrerix.mobile.ui.components.MobileSectionHeader
import com.dorrerix.tv.data.api.VodDramaItem

@Composable
internal fun LazyItemScope.MobileDetailPlaybackSection(
    state: MobileDetailUiState,
    onSelectSource: (String) -> Unit,
    onSelectVodItem: (VodDramaItem) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MobileSectionHeader("播放资源站")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Source keys double as row keys, so they must be unique within sources; a blank name
            // shows the key instead.
            items(state.sources, key = { it.key }) { source ->
                MobileGlassChip(
                    text = source.name.ifBlank { source.key },
                    selected = source.key == state.activeSourceKey,
                    onClick = { onSelectSource(source.key) }
                )
            }
        }
        // With zero or one result the row is skipped; a chip counts as selected when both id and
        // name match.
        if (state.activeSourceResults.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The key joins id and name so that results sharing an id stay distinct, and so
                // does the selection. Compose requires each key in a row to be unique.
                items(state.activeSourceResults, key = { "${it.id}_${it.name}" }) { item ->
                    MobileGlassChip(
                        text = item.name + (if (!item.remarks.isBlank()) " (${item.remarks})" else ""),
                        selected = state.selectedVodItem?.let { it.id == item.id && it.name == item.name } == true,
                        onClick = { onSelectVodItem(item) }
                    )
                }
            }
        }
    }
}
