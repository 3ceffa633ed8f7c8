package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.FilmCard

/** Resolves the key for the item at [index], given an items-scoped key selector. */
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<FilmCard>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the selector must return a non-null key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
