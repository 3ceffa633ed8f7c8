package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One film as the shelves, grids and detail show it. Every field has a default, so a card missing
 * any key still decodes; id 0 means the film is known only by its douban id and title.
 */
@Serializable
data class FilmCard(
    val id: Long = 0,
    @SerialName("douban_id") val doubanId: String = "",
    val title: String = "",
    val year: String = "",
    val rate: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val genres: List<String> = emptyList(),
    val region: String = "",
    val actors: List<String> = emptyList(),
    val duration: String = "",
    val synopsis: String = "",
    @SerialName("episode_info") val episodeInfo: String = "",
    @SerialName("media_type") val mediaType: String = "",
)
