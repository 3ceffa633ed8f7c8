/*
 * Holds one favorite entry decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * properties.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let a missing key decode to zero or an empty string.
 */
@Serializable
data class FavoriteItem(
    val id: Long = 0,
    @SerialName("content_id") val contentId: Long = 0,
    @SerialName("douban_id") val doubanId: String = "",
    val title: String = "",
    val cover: String = "",
    val rate: String = "",
    val year: String = "",
    @SerialName("media_type") val mediaType: String = "",
    @SerialName("created_at") val createdAt: Long = 0
)
