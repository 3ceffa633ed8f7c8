/*
 * Binds one favorite to the delete callback as a no-argument click handler for its row.
 */
package com.dorrerix.mobile.ui.screens.profile

import com.dorrerix.tv.data.api.FavoriteItem

/** 收藏项删除按钮点击 */
internal class FavoriteDeleteClick(
    private val onDeleteFavorite: (FavoriteItem) -> Unit,
    private val fav: FavoriteItem,
) : () -> Unit {
    override fun invoke() {
        onDeleteFavorite(fav)
    }
}
