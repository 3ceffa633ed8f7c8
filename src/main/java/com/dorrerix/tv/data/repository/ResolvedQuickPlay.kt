/*
 * Bundles a film card, a match result, an episode list with an episode index and a millisecond
 * start position, and optional VOD item, detail, further matches and per-key source results.
 */
package com.dorrerix.tv.data.repository

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodDetailData
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult

/**
 * The last four fields default to null or empty, so callers can build an instance from the first
 * five values alone.
 */
data class ResolvedQuickPlay(
    val film: FilmCard,
    val match: VodMatchResult,
    val episodes: List<VodEpisode>,
    val episodeIndex: Int,
    val startPositionMs: Long,
    val vodItem: VodDramaItem? = null,
    val vodDetail: VodDetailData? = null,
    val allMatches: List<VodMatchResult> = emptyList(),
    val updatedSourceResults: Map<String, List<VodDramaItem>> = emptyMap()
)
