/*
 * Fills a LazyRow with the poster cards of one shelf, and is passed to the row as its content
 * function. Each FilmCard in shelf.items becomes a 114 dp wide MobilePosterCard, and tapping it
 * calls onOpenDetail with that card.
 */
package com.dorrerix.mobile.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorrerix.mobile.ui.components.MobilePosterCard
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvShelf

@Immutable
internal class FilmShelfItems(
    private val shelf: TvShelf,
    private val onOpenDetail: (FilmCard) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.items(
            count = shelf.items.size,
            // Prefer the numeric id; fall back to douban id and title when it is missing
            key = { index ->
                val card = shelf.items[index]
                if (card.id > 0L) "id:${card.id}" else "${card.doubanId}:${card.title}"
            },
            contentType = NullContentType,
        ) { index ->
            val card = shelf.items[index]
            // Remembered per callback and card, so the click lambda keeps its identity between
            // recompositions.
            val cardClick = remember(onOpenDetail, card) {
                { onOpenDetail(card) }
            }
            MobilePosterCard(
                film = card,
                onClick = cardClick,
                modifier = Modifier.width(114.dp),
            )
        }
    }
}
