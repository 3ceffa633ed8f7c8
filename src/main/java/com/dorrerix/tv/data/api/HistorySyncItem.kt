package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 观看历史同步项。
 *
 * `content_id` 缺省为 0；`cover`、`episode_label`、`source_name`、`url` 缺省为空字符串。
 */
@Serializable
data class HistorySyncItem(
    @SerialName("content_id") val contentId: Long = 0L,
    @SerialName("vod_id") val vodId: String,
    @SerialName("source_key") val sourceKey: String,
    val episode: Int,
    val title: String,
    val cover: String = "",
    @SerialName("episode_label") val episodeLabel: String = "",
    @SerialName("source_name") val sourceName: String = "",
    val url: String = "",
    val progress: Double,
    val duration: Double,
    val timestamp: Long,
)
