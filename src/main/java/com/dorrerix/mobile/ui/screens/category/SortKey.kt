/*
 * Maps an index to a key by applying the function to that sort option.
 */
package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.SortOption

class SortKey(
    val key: (SortOption) -> Any,
    val items: List<SortOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
