/*
 * Maps an index to a content type for the sort option at that position.
 */
package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.SortOption

class SortContentType(
    val contentType: (SortOption) -> Any?,
    val items: List<SortOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
