/*
 * Serializable payload for the home data; every property has a default, so keys missing from the
 * JSON give an empty list or the fixed site name.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeData(
    @SerialName("site_name") val siteName: String = "赞片",
    val channels: List<TvChannel> = emptyList(),
    val hero: List<FilmCard> = emptyList(),
    @SerialName("continue_watching") val continueWatching: List<WatchHistoryItem> = emptyList(),
    val shelves: List<TvShelf> = emptyList()
)
