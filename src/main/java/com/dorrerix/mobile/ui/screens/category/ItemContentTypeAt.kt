package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.FilmCard

/** Resolves the content type for the item at [index], given an items-scoped selector. */
class ItemContentTypeAt(
    private val contentType: (FilmCard) -> Any?,
    private val items: List<FilmCard>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; a null content type passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
