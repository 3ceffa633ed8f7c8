package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 单条视频匹配结果。
 */
@Serializable
data class VodMatchResult(
    @SerialName("source_key") val sourceKey: String = "",
    @SerialName("source_name") val sourceName: String = "",
    @SerialName("vod_id") val vodId: Long = 0,
    @SerialName("vod_name") val vodName: String = "",
    @SerialName("match_confidence") val matchConfidence: String = "",
)
