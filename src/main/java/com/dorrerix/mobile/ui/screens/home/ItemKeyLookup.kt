/*
 * Maps a list index to the key of the item at that index; an out-of-range index throws.
 */
package com.dorrerix.mobile.ui.screens.home

internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
