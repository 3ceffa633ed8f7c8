/*
 * Maps a grid index to key(items[index]) for any element type.
 */
package com.dorrerix.mobile.ui.screens.search

private class MobileSearchGridKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
