/*
 * Holds one video item's details as a kotlinx.serialization record, with every property defaulted
 * so absent keys decode to zero, empty strings or empty lists.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only vodClass takes a custom key, "vod_class"; all other properties use their own names as keys.
 */
@Serializable
data class VodDetailData(
    val id: Long = 0,
    val name: String = "",
    val subName: String = "",
    val pic: String = "",
    val picSlide: String = "",
    val remarks: String = "",
    val type: String = "",
    val actor: String = "",
    val director: String = "",
    val area: String = "",
    val year: String = "",
    val score: String = "",
    val blurb: String = "",
    val tags: List<String> = emptyList(),
    @SerialName("vod_class") val vodClass: String = "",
    val episodes: List<VodEpisode> = emptyList()
)
