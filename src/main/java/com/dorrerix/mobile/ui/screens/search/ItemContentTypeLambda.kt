/*
 * Looks up the item at an index and returns the content type that contentType gives for it.
 */
package com.dorrerix.mobile.ui.screens.search

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
