/*
 * Serializable match request where only title is required; contentId and doubanId use the
 * snake_case keys content_id and douban_id.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VodMatchRequest(
    @SerialName("content_id") val contentId: Long = 0L,
    @SerialName("douban_id") val doubanId: String = "",
    val title: String,
    val year: String = "",
    val force: Boolean = false,
)
