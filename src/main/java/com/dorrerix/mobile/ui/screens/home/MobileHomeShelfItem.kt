/*
 * Draws one home shelf as an item of a lazy list, with a section header above a horizontal row of
 * film cards. The shelf is picked by index from the list given at construction. The row's content
 * builder is remembered per shelf and callback, so it is rebuilt only when either of them changes.
 */
package com.dorrerix.mobile.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.dorrerix.mobile.ui.components.MobileSectionHeader
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvShelf

internal class MobileHomeShelfItem(
    private val items: List<TvShelf>,
    private val onOpenDetail: (FilmCard) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must match the list the lazy column was built from, because an index outside
        // this list throws.
        val shelf = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            MobileSectionHeader(shelf.title)
            val shelfContent =
                remember(shelf, onOpenDetail) {
                    FilmShelfItems(shelf = shelf, onOpenDetail = onOpenDetail)
                }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = shelfContent,
            )
        }
    }
}
