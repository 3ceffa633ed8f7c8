/*
 * Serializable toggle result: if fields are absent when decoding, it defaults to not favorited,
 * with no item.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteToggleData(
    val favorited: Boolean = false,
    val item: FavoriteItem? = null,
)
