/*
 * Fills one lazy-list item with MobileHeroPager, giving it state.data.hero and onOpenDetail for
 * the card that is opened. The scope it receives is unused.
 */
package com.dorrerix.mobile.ui.screens.home

import androidx.compose.runtime.Composable
import com.dorrerix.tv.data.api.FilmCard

/** Hero 轮播项。 */
internal class MobileHeroItem(
    private val state: MobileHomeUiState,
    private val onOpenDetail: (FilmCard) -> Unit,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        MobileHeroPager(state.data.hero, onOpenDetail)
    }
}
