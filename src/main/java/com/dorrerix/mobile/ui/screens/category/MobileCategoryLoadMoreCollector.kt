/*
 * Calls onLoadMore when an emitted value is at least the item count minus six (24 for 30 items),
 * more items exist, nothing is loading and the list is non-empty.
 */
package com.dorrerix.mobile.ui.screens.category

import kotlinx.coroutines.flow.FlowCollector

internal class MobileCategoryLoadMoreCollector(
    val state: MobileCategoryUiState,
    val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (state.hasMore && !state.loading && !state.loadingMore && state.items.isNotEmpty() && value >= state.items.size - 6) {
            onLoadMore()
        }
    }
}
