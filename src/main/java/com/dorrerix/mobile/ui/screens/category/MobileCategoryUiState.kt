/*
 * Immutable state for the category screen: channels, filter presets and chosen filters, loaded
 * cards with paging counts, and load and error flags. Loading starts as true.
 */
package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.FilterPresets
import com.dorrerix.tv.data.api.TvChannel

data class MobileCategoryUiState(
    val channels: List<TvChannel> = emptyList(),
    val presets: FilterPresets = FilterPresets(),
    val activeChannelPath: String = "",
    /** 类型 */
    val genre: String = "",
    /** 地区 */
    val region: String = "",
    /** 年份 */
    val year: String = "",
    /** 排序 */
    val sort: String = "",
    val items: List<FilmCard> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val total: Long = 0L,
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
) {
    /**
     * With both defaults at 1, a fresh state reports no further pages.
     */
    val hasMore: Boolean get() = page < totalPages
    /**
     * Null when no channel path matches; if paths repeat, the first match wins.
     */
    val activeChannel: TvChannel? get() = channels.firstOrNull { it.path == activeChannelPath }
}
