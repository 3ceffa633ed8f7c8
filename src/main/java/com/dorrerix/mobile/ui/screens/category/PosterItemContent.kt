package com.dorrerix.mobile.ui.screens.category

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorrerix.mobile.ui.components.MobilePosterCard
import com.dorrerix.tv.data.api.FilmCard

/**
 * One poster cell of the category grid; clicking it opens the detail
 * screen for that card.
 */
class PosterItemContent(
    private val items: List<FilmCard>,
    private val onOpenDetail: (FilmCard) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val card = items[index]
        // Keyed on both callback and card, so a new click lambda is made only when either changes,
        // not on every recomposition.
        val onClick = remember(onOpenDetail, card) { { onOpenDetail(card) } }
        MobilePosterCard(card, onClick)
    }
}
