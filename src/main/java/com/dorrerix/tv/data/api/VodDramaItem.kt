/*
 * Describes one drama entry decoded with kotlinx.serialization, where every property has a default
 * so an entry that lacks some keys still decodes.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only vodClass is read from a differently named key, "vod_class"; all other properties use their
 * own names as keys, and year and score are kept as strings.
 */
@Serializable
data class VodDramaItem(
    val id: Long = 0,
    val name: String = "",
    val subName: String = "",
    val pic: String = "",
    val picSlide: String = "",
    val doubanId: String = "",
    val remarks: String = "",
    val type: String = "",
    val time: String = "",
    val actor: String = "",
    val director: String = "",
    val area: String = "",
    val year: String = "",
    val score: String = "",
    /** 剧集总集数 */
    val total: Int = 0,
    val blurb: String = "",
    val tags: List<String> = emptyList(),
    @SerialName("vod_class") val vodClass: String = "",
)
