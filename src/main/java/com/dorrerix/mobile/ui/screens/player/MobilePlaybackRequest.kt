/*
 * Bundles a film with its matched sources, episodes and related films for starting playback.
 */
package com.dorrerix.mobile.ui.screens.player

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult

/**
 * Defaults start at the first source and episode, from zero milliseconds.
 */
data class MobilePlaybackRequest(
    val film: FilmCard,
    val matches: List<VodMatchResult>,
    val activeSourceIndex: Int = 0,
    val episodes: List<VodEpisode>,
    val episodeIndex: Int = 0,
    val startPositionMs: Long = 0L,
    val related: List<FilmCard> = emptyList(),
)
