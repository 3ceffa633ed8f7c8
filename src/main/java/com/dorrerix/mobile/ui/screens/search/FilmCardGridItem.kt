package com.dorrerix.mobile.ui.screens.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dorrerix.mobile.ui.components.MobilePosterCard
import com.dorrerix.tv.data.api.FilmCard

private class FilmCardGridItem(
    private val items: List<Any?>,
    private val onOpenDetail: (FilmCard) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The cast throws unless the item at this index is a FilmCard; a click opens that same
        // film.
        val film = items[index] as FilmCard
        MobilePosterCard(
            item = film,
            onClick = { onOpenDetail(film) },
        )
    }
}
