/*
 * Immutable state for the search screen: query, active tab, history, paged site results and the
 * per-source groups of the all-resources search.
 */
package com.dorrerix.mobile.ui.screens.search

import com.dorrerix.tv.data.api.FilmCard

data class MobileSearchUiState(
    val query: String = "",
    val activeTab: MobileSearchTab = MobileSearchTab.SITE,
    val searchHistory: List<String> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val results: List<FilmCard> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val total: Long = 0L,
    val error: String? = null,
    val allResourcesLoading: Boolean = false,
    val allResourcesCompleted: Int = 0,
    val allResourcesTotalSources: Int = 0,
    val sourceGroups: List<MobileVodSourceGroup> = emptyList(),
    val allResourcesError: String? = null
) {

    /**
     * False with the defaults, page 1 of 1; page 2 of 3 gives true.
     */
    val hasMore: Boolean get() = page < totalPages

    /**
     * Recomputed on each read by summing items across all groups, including groups still loading.
     */
    val allResourcesTotalItems: Int get() = sourceGroups.sumOf { it.items.size }

    val nonEmptySourceGroupCount: Int get() = sourceGroups.count { it.items.isNotEmpty() }

}
