/*
 * Maps every index to null, so all rows share one content type for reuse.
 */
package com.dorrerix.mobile.ui.screens.player

// itemsIndexed 的默认 contentType：每项都返回 null。
internal class ItemContentTypeLambda<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
