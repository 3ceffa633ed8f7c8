/*
 * Request body for kotlinx.serialization; contentId, doubanId and mediaType use snake_case JSON
 * keys.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title lacks a default, so decoding JSON without it fails.
 */
@Serializable
data class FavoriteToggleRequest(
    @SerialName("content_id") val contentId: Long = 0,
    @SerialName("douban_id") val doubanId: String = "",
    val title: String,
    val cover: String = "",
    val rate: String = "",
    val year: String = "",
    @SerialName("media_type") val mediaType: String = "",
)
