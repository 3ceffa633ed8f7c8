package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

/**
 * The library's filter chips; a missing list decodes as empty and its row is hidden.
 */
@Serializable
data class FilterPresets(
    val genres: List<String> = emptyList(),
    val regions: List<String> = emptyList(),
    val years: List<String> = emptyList(),
    val sorts: List<SortOption> = emptyList(),
)
