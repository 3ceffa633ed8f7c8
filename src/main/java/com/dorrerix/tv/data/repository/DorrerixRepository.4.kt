package com.dorrerix.tv.data.repository

import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo

class DorrerixRepository {
    companion object {
        /**
         * Only page 1 is searched, capped at this many items per source.
         */
        private const val SerialSearchLimit = 12
    }

    /**
     * Picks the first source that yields a playable detail: the watch-history source first,
     * then the known matches, then a title search on each source. Returns null when none plays.
     */
    suspend fun resolveBestPlayableSource(
        detail: FilmDetailData,
        sources: List<VodSourceInfo>,
        existingMatches: List<VodMatchResult>,
        cachedSourceResults: Map<String, List<VodDramaItem>>
    ): ResolvedQuickPlay? {
        val film = detail.film
        val watchHistory = detail.watchHistory
        // Keys are "sourceKey:vodId", so a pair tried at one stage is not fetched again at a later
        // stage.
        val attemptedCandidates = linkedSetOf<String>()
        val refreshedSourceResults = cachedSourceResults.toMutableMap()
        val resolvedMatches = existingMatches.toMutableList()

        fun addMatchIfMissing(match: VodMatchResult) {
            if (resolvedMatches.none { it.sourceKey == match.sourceKey && it.vodId == match.vodId }) {
                resolvedMatches += match
            }
        }

        if (watchHistory != null &&
            watchHistory.sourceKey.isNotBlank() &&
            watchHistory.vodId.isNotBlank() &&
            attemptedCandidates.add("${watchHistory.sourceKey}:${watchHistory.vodId}")
        ) {
            val detailData = getVodDetail(
                sourceKey = watchHistory.sourceKey,
                vodId = watchHistory.vodId,
                vodName = film.title
            ).getOrNull()
            if (detailData != null && detailData.episodes.isNotEmpty()) {
                // Falls back from the history name to the listed source name, then to the raw key.
                val sourceName = watchHistory.sourceName.ifBlank {
                    sources.firstOrNull { it.key == watchHistory.sourceKey }?.name
                        ?.ifBlank { watchHistory.sourceKey }
                        ?: watchHistory.sourceKey
                }
                val matchedResult = VodMatchResult(
                    sourceKey = watchHistory.sourceKey,
                    sourceName = sourceName,
                    vodId = watchHistory.vodId.toLongOrNull() ?: detailData.id,
                    vodName = detailData.name.ifBlank { film.title }
                )
                addMatchIfMissing(matchedResult)
                // Clamps the saved episode to the episodes fetched. With 10 episodes, a saved 12
                // becomes 9 and -1 becomes 0.
                val restoredEpisode = watchHistory.episode.coerceIn(0, detailData.episodes.lastIndex)
                // Progress is in seconds and only counts past 5 s. For example, 83.4 gives 83400
                // ms, and 4.0 restarts at 0.
                val resumePositionMs = if (watchHistory.progress > 5.0) {
                    (watchHistory.progress * 1000.0).toLong()
                } else {
                    0L
                }
                return ResolvedQuickPlay(
                    film = film,
                    matchedResult = matchedResult,
                    episodes = detailData.episodes,
                    episodeIndex = restoredEpisode,
                    resumePositionMs = resumePositionMs,
                    autoDetail = detailData,
                    existingMatches = resolvedMatches,
                    cachedSourceResults = refreshedSourceResults
                )
            }
        }

        // matchVod is called only when no match is known. Its results are merged so they are
        // returned with the result.
        val fallbackMatches = if (resolvedMatches.isNotEmpty()) {
            resolvedMatches.toList()
        } else {
            matchVod(
                film.id,
                film.doubanId,
                film.title,
                film.year
            ).getOrDefault(emptyList()).also { matches ->
                matches.forEach(::addMatchIfMissing)
            }
        }

        // Blank keys, ids of 0 or less, and pairs already tried are skipped. The first match with
        // episodes wins.
        fallbackMatches.forEach { match ->
            if (match.sourceKey.isNotBlank() && match.vodId > 0 &&
                attemptedCandidates.add("${match.sourceKey}:${match.vodId}")
            ) {
                val detailData = getVodDetail(
                    sourceKey = match.sourceKey,
                    vodId = match.vodId.toString(),
                    vodName = match.vodName.ifBlank { film.title }
                ).getOrNull()
                if (detailData != null && detailData.episodes.isNotEmpty()) {
                    val sourceName = match.sourceName.ifBlank {
                        sources.firstOrNull { it.key == match.sourceKey }?.name
                            ?.ifBlank { match.sourceKey }
                            ?: match.sourceKey
                    }
                    return ResolvedQuickPlay(
                        film = film,
                        matchedResult = match.copy(
                            sourceName = sourceName,
                            vodName = detailData.name.ifBlank { match.vodName.ifBlank { film.title } }
                        ),
                        episodes = detailData.episodes,
                        episodeIndex = 0,
                        resumePositionMs = 0L,
                        autoDetail = detailData,
                        existingMatches = resolvedMatches,
                        cachedSourceResults = refreshedSourceResults
                    )
                }
            }
        }

        val keyword = film.title.trim()
        // Falls back to fetching the source list when none was passed. A failed fetch leaves
        // nothing to search.
        val vodSources = if (sources.isEmpty()) {
            getVodSources().getOrDefault(emptyList())
        } else {
            sources
        }
        vodSources.forEach { source ->
            val sourceKey = source.key.trim()
            if (sourceKey.isEmpty()) return@forEach
            // Results already cached for a source are reused. New search results are stored even
            // when empty, so the returned map stops later repeat searches.
            val sourceResults = refreshedSourceResults[sourceKey]
                ?: searchVodBySource(
                    sourceKey = sourceKey,
                    keyword = keyword,
                    page = 1,
                    limit = SerialSearchLimit
                ).getOrDefault(emptyList())
                    .also { refreshedSourceResults[sourceKey] = it }
            if (sourceResults.isEmpty()) return@forEach
            // Prefers a case-insensitive exact title match over the first hit.
            val firstItem = sourceResults.firstOrNull { it.name.trim().equals(keyword, ignoreCase = true) }
                ?: sourceResults.first()
            // When this source's chosen item was already tried, the whole source is skipped, not
            // just that item.
            if (!attemptedCandidates.add("$sourceKey:${firstItem.id}")) return@forEach
            val detailData = getVodDetail(
                sourceKey = sourceKey,
                vodId = firstItem.id.toString(),
                vodName = firstItem.name
            ).getOrNull()
            if (detailData != null && detailData.episodes.isNotEmpty()) {
                val matchedResult = VodMatchResult(
                    sourceKey = sourceKey,
                    sourceName = source.name.ifBlank { sourceKey },
                    vodId = firstItem.id,
                    vodName = detailData.name.ifBlank { firstItem.name }
                )
                addMatchIfMissing(matchedResult)
                return ResolvedQuickPlay(
                    film = film,
                    matchedResult = matchedResult,
                    episodes = detailData.episodes,
                    episodeIndex = 0,
                    resumePositionMs = 0L,
                    autoSearchFirstItem = firstItem,
                    autoDetail = detailData,
                    existingMatches = resolvedMatches,
                    cachedSourceResults = refreshedSourceResults
                )
            }
        }

        // Failed lookups count as unplayable, so null means every stage ran out of candidates.
        return null
    }

}
