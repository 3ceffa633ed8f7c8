/*
 * Serializable page of VodDramaItem results; defaults fill any keys missing from decoded input.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VodSearchData(
    val list: List<VodDramaItem> = emptyList(),
    val page: Int = 1,
    val pagecount: Int = 1,
    val limit: Int = 24,
    val total: Int = 0,
)
