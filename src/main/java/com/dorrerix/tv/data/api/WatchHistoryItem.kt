/*
 * Holds one watch-history entry decoded from JSON, mapping snake_case keys to Kotlin properties;
 * every field has a default, so missing keys still decode.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Progress, duration, percent and remaining minutes are each stored as given; the class computes
 * none of them from the others.
 */
@Serializable
data class WatchHistoryItem(
    val id: String = "",
    @SerialName("server_id") val serverId: Long = 0L,
    @SerialName("content_id") val contentId: Long = 0L,
    @SerialName("vod_id") val vodId: String = "",
    @SerialName("source_key") val sourceKey: String = "",
    val title: String = "",
    val cover: String = "",
    val episode: Int = 0,
    @SerialName("episode_label") val episodeLabel: String = "",
    @SerialName("source_name") val sourceName: String = "",
    val url: String = "",
    val progress: Double = 0.0,
    val duration: Double = 0.0,
    val percent: Int = 0,
    @SerialName("remaining_minutes") val remainingMinutes: Int = 0,
    val timestamp: Long = 0L,
)
