/*
 * Binds one favorite to the open callback as a row click handler. Manage mode is read when the
 * click happens, not when the handler is built, so the row follows later mode changes.
 */
package com.dorrerix.mobile.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.FilmCard

/** 收藏项主体点击 - 仅非管理模式触发打开 */
internal class FavoriteOpenClick(
    private val onOpenFavorite: (FilmCard) -> Unit,
    private val fav: FavoriteItem,
    private val manageMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // In manage mode the click is ignored and no FilmCard is built.
        if (!manageMode.value) {
            // Rebuilds a FilmCard from the favorite: contentId becomes id and cover becomes
            // poster.
            onOpenFavorite(
                FilmCard(
                    id = fav.contentId,
                    doubanId = fav.doubanId,
                    title = fav.title,
                    rate = fav.rate,
                    year = fav.year,
                    mediaType = fav.mediaType,
                    poster = fav.cover,
                )
            )
        }
    }
}
