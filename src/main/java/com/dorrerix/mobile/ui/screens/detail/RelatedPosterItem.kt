/*
 * Renders the related film at a given index as a fixed-width poster card that opens that film when
 * clicked.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dorrerix.mobile.ui.components.MobilePosterCard
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.ui.theme.DorrerixDimens

private class RelatedPosterItem(
    private val items: List<FilmCard>,
    private val onOpenRelated: (FilmCard) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val rel = items[index]
        // Keyed on both the callback and the film, so recompositions reuse the same click action
        // until either one changes.
        val onOpenRel = remember(onOpenRelated, rel) {
            OpenRelatedAction(onOpenRelated, rel)
        }
        MobilePosterCard(
            film = rel,
            onClick = onOpenRel,
            modifier = Modifier.width(DorrerixDimens.carouselCardWidth),
        )
    }
}
