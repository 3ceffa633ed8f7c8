/*
 * Binds one history item to a delete callback as a no-argument function passing that item.
 */
package com.dorrerix.mobile.ui.screens.profile

import com.dorrerix.tv.data.api.WatchHistoryItem

internal class HistoryDeleteAction(
    private val onDeleteHistory: (WatchHistoryItem) -> Unit,
    private val item: WatchHistoryItem,
) : () -> Unit {
    override fun invoke() {
        onDeleteHistory(item)
    }
}
