/*
 * Serializable wrapper holding watch-history items; a missing items field decodes as empty.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HistoryListData(
    val items: List<WatchHistoryItem> = emptyList(),
)
