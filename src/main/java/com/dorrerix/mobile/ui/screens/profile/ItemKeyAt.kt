/*
 * Turns a per-favorite key function into an index lookup. An index outside items throws.
 */
package com.dorrerix.mobile.ui.screens.profile

import com.dorrerix.tv.data.api.FavoriteItem

/** 按下标取列表项的 key */
class ItemKeyAt(
    private val key: (FavoriteItem) -> Any,
    private val items: List<FavoriteItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
