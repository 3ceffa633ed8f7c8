/*
 * Wraps a per-item content-type function as an index lookup over a fixed history list.
 */
package com.dorrerix.mobile.ui.screens.profile

import com.dorrerix.tv.data.api.WatchHistoryItem

class ItemContentType(
    private val contentType: (WatchHistoryItem) -> Any?,
    private val items: List<WatchHistoryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
