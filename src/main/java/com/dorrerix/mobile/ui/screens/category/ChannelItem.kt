/*
 * Renders one channel as a chip, selected when its path equals the state's active channel path;
 * tapping it passes that path to onSelectChannel.
 */
package com.dorrerix.mobile.ui.screens.category

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorrerix.mobile.ui.components.MobileGlassChip
import com.dorrerix.tv.data.api.TvChannel

class ChannelItem(
    val items: List<TvChannel>,
    val state: MobileCategoryUiState,
    val onSelectChannel: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        MobileGlassChip(
            text = channel.title,
            selected = channel.path == state.activeChannelPath,
            onClick = { onSelectChannel(channel.path) },
        )
    }
}
