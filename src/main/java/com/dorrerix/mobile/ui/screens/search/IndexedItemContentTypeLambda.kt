/*
 * Gives every item index a null content type, after reading that index's item.
 */
package com.dorrerix.mobile.ui.screens.search

private class IndexedItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? {
        items[itemIndex]
        return null
    }
}
