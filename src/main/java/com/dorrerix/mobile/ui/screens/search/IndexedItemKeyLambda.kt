/*
 * Builds a lazy-list key from an index by passing the index and its item to key.
 */
package com.dorrerix.mobile.ui.screens.search

private class IndexedItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = key(itemIndex, items[itemIndex])
}
