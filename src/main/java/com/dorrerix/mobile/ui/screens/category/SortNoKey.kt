/*
 * Returns null for every sort option, so no value is supplied per item.
 */
package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.SortOption

object SortNoKey : (SortOption) -> Any? {
    override fun invoke(item: SortOption): Any? = null
}
