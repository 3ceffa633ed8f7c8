/*
 * Adapts a per-shelf key function into an index lookup; an out-of-range index throws.
 */
package com.dorrerix.mobile.ui.screens.home

import com.dorrerix.tv.data.api.TvShelf

private class MobileHomeItemKey(
    private val key: (TvShelf) -> Any,
    private val items: List<TvShelf>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
