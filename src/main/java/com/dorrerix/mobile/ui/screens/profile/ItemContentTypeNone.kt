/*
 * A content-type function that returns null for every history item.
 */
package com.dorrerix.mobile.ui.screens.profile

import com.dorrerix.tv.data.api.WatchHistoryItem

object ItemContentTypeNone : (
    WatchHistoryItem,
) -> Nothing? {
    override fun invoke(item: WatchHistoryItem) = null
}
