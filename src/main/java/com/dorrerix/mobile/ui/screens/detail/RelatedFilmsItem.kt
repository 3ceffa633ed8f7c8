/*
 * Draws a section header above a horizontally scrolling row of film cards built from the related
 * list of the loaded detail. Each card passes the film at its index to onOpenRelated when clicked.
 * It is an extension on LazyItemScope, so it is called from inside an item of an enclosing lazy
 * list.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.dorrerix.mobile.ui.components.MobileFilmCard
import com.dorrerix.mobile.ui.components.MobileSectionHeader
import com.dorrerix.tv.data.api.FilmCard

// "Recommended for you" row on the detail screen; only shown once the detail has loaded.
@Composable
internal fun LazyItemScope.RelatedFilmsItem(
    state: MobileDetailUiState,
    onOpenRelated: (FilmCard) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        MobileSectionHeader("猜你喜欢")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Requires detail to be non-null: the !! throws if it is null.
            val relatedFilms = state.detail!!.related
            // Keys must be distinct within the row. Films with a positive id get "id:<id>". Any
            // other film falls back to doubanId plus title, so id 0, doubanId 123 and title "A"
            // give "123:A". The "id:" prefix keeps the two kinds of key apart.
            items(
                count = relatedFilms.size,
                key = { index ->
                    val film = relatedFilms[index]
                    if (film.id > 0L) "id:${film.id}" else "${film.doubanId}:${film.title}"
                }
            ) { index ->
                MobileFilmCard(
                    film = relatedFilms[index],
                    width = 132,
                    onClick = { onOpenRelated(relatedFilms[index]) }
                )
            }
        }
    }
}
