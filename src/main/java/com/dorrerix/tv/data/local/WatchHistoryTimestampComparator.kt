package com.dorrerix.tv.data.local

import com.dorrerix.tv.data.api.WatchHistoryItem

// Orders watch history items newest first.
internal class WatchHistoryTimestampComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped for newest first; non-WatchHistoryItem elements throw
     * ClassCastException.
     */
    override fun compare(first: T, second: T): Int =
        compareValues(
            (second as WatchHistoryItem).timestamp,
            (first as WatchHistoryItem).timestamp,
        )
}
