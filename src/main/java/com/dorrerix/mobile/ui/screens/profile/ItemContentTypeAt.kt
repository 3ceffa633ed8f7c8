/*
 * Turns a per-item contentType function into the index-based lookup a lazy list needs.
 */
package com.dorrerix.mobile.ui.screens.profile

/** 按下标取列表项的 contentType */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
