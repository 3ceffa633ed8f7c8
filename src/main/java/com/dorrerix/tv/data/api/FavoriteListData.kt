/*
 * Decodes a favorites list with a total; missing keys default to empty and zero.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteListData(
    val items: List<FavoriteItem> = emptyList(),
    val total: Long = 0
)
