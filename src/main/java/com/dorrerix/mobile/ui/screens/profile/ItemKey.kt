/*
 * Turns a per-item key function into an index lookup; out-of-range indexes throw.
 */
package com.dorrerix.mobile.ui.screens.profile

import com.dorrerix.tv.data.api.WatchHistoryItem

class ItemKey(
    private val key: (WatchHistoryItem) -> Any,
    private val items: List<WatchHistoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
