/*
 * Serializable body that carries a list of HistorySyncItem entries to sync.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HistorySyncRequest(
    val items: List<HistorySyncItem>
)
