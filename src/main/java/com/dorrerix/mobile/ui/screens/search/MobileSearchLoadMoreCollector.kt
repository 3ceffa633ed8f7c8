package com.dorrerix.mobile.ui.screens.search

import kotlinx.coroutines.flow.FlowCollector

private class MobileSearchLoadMoreCollector(
    private val state: MobileSearchUiState,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    /**
     * With 20 results, index 14 or later triggers a load; empty results, no more pages, or an
     * active load skip it.
     */
    override suspend fun emit(value: Int) {
        // Requests the next site page once the visible index is within six items of the end.
        if (state.activeTab == MobileSearchTab.SITE && state.hasMore && !state.loading &&
            !state.loadingMore && state.results.isNotEmpty() && value >= state.results.size - 6
        ) onLoadMore()
    }
}
