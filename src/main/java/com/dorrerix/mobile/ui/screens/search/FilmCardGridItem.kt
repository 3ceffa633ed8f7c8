/*
 * Draws one grid cell of film results: the film at the given index becomes a poster card whose
 * click passes that film to onOpenDetail, and an index outside items throws.
 */
package com.dorrerix.mobile.ui.screens.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dorrerix.mobile.ui.components.MobilePosterCard
import com.dorrerix.tv.data.api.FilmCard

private class FilmCardGridItem(
    private val items: List<FilmCard>,
    private val onOpenDetail: (FilmCard) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // A click opens the film at this index.
        val film = items[index]
        MobilePosterCard(
            film = film,
            onClick = { onOpenDetail(film) },
        )
    }
}
