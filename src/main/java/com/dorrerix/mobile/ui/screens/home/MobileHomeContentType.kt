/*
 * Adapts a per-shelf content-type function into an index lookup over a fixed shelf list.
 */
package com.dorrerix.mobile.ui.screens.home

import com.dorrerix.tv.data.api.TvShelf

private class MobileHomeContentType(
    private val contentType: (TvShelf) -> Any?,
    private val items: List<TvShelf>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
