package com.dorrerix.mobile.ui.screens.player

/**
 * Lazy-list key for an index, built from the index and its item; an out-of-range index throws.
 */
internal class SourceItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

// Content type lookup for indexed items; reads the item and always yields no type.
internal class SourceItemContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
