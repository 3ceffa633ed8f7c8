/*
 * Serializable delete payload carrying watch-history ids and an all flag, both defaulted when
 * omitted.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HistoryDeleteRequest(
    val ids: List<Long> = emptyList(),
    val all: Boolean = false,
)
