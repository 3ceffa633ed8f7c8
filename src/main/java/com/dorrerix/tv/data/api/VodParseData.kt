package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 单集解析数据
 */
@Serializable
data class VodParseData(
    @SerialName("play_url") val playUrl: String = "",
    @SerialName("proxy_url") val proxyUrl: String = "",
)
