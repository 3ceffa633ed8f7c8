package com.dorrerix.tv.data.local

import com.dorrerix.tv.data.api.WatchHistoryItem

// Orders watch history items newest first.
internal class WatchHistoryTimestampComparator : Comparator<WatchHistoryItem> {
    /**
     * Arguments are swapped for newest first.
     */
    override fun compare(first: WatchHistoryItem, second: WatchHistoryItem): Int =
        compareValues(
            second.timestamp,
            first.timestamp,
        )
}
