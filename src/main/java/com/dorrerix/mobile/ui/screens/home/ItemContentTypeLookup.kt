/*
 * Maps a list index to the content type of the item at that index; an out-of-range index throws.
 */
package com.dorrerix.mobile.ui.screens.home

internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
