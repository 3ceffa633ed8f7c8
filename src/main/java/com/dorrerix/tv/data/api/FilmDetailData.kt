package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A film with the signed-in member's state of it; watch history is null when never watched.
 */
@Serializable
data class FilmDetailData(
    val film: FilmCard = FilmCard(),
    @SerialName("is_favorited") val isFavorited: Boolean = false,
    @SerialName("watch_history") val watchHistory: WatchHistoryItem? = null,
    @SerialName("vod_matches") val vodMatches: List<VodMatchResult> = emptyList(),
    val related: List<FilmCard> = emptyList(),
)
