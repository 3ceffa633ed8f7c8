/*
 * One source's results in the all-resources search; a new group starts loading, with no items and
 * no error.
 */
package com.dorrerix.mobile.ui.screens.search

import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo

data class MobileVodSourceGroup(
    val source: VodSourceInfo,
    val loading: Boolean = true,
    val items: List<VodDramaItem> = emptyList(),
    val error: String? = null
)
