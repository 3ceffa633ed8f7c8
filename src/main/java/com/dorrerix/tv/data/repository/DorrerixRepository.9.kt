package com.dorrerix.tv.data.repository

import com.dorrerix.tv.data.api.FavoriteSyncRequest
import com.dorrerix.tv.data.api.FavoriteToggleRequest
import com.dorrerix.tv.data.api.HistorySyncItem
import com.dorrerix.tv.data.api.HistorySyncRequest
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.local.AppPreferences
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Keeps watch progress and favorites in local preferences, and mirrors them to the cloud when a
 * token is present.
 */
class DorrerixRepository(private val preferences: AppPreferences) {

    suspend fun recordProgress(
        contentId: Long,
        vodId: String,
        sourceKey: String,
        sourceName: String?,
        title: String?,
        cover: String?,
        episodeIndex: Int,
        episodeLabel: String?,
        url: String?,
        progressSec: Double,
        durationSec: Double,
    ) {
        val now = System.currentTimeMillis()
        // Percent watched, clamped to 0..100. For example, 90s of 3600s is 2.5, which rounds to 3.
        // A zero or negative duration gives 0.
        val progress = if (durationSec > 0) ((progressSec / durationSec) * 100).roundToInt().coerceIn(0, 100) else 0
        // Rounds up, so 3510s left (58.5 min) shows as 59. At or past the end it is 0.
        val remainingMinutes = if (durationSec > progressSec) ceil((durationSec - progressSec) / 60.0).toInt() else 0
        // id and vodId share the same fallback to contentId, so a blank vodId still yields one
        // stable key for the entry.
        val item = WatchHistoryItem(
            id = vodId.ifBlank { contentId.toString() },
            contentId = contentId,
            vodId = vodId.ifBlank { contentId.toString() },
            sourceKey = sourceKey.ifBlank { "default" },
            title = title,
            cover = cover,
            episode = episodeIndex,
            episodeLabel = episodeLabel,
            sourceName = sourceName,
            url = url,
            progress = progressSec,
            duration = durationSec,
            percent = progress,
            remainingMinutes = remainingMinutes,
            timestamp = now,
        )

        // Saved locally before the token check, so signed-out users still keep their history.
        preferences.upsertLocalHistory(item)

        // Only signed-in users get their progress pushed to the cloud.
        val token = preferences.getAuthToken()
        if (token.isBlank()) return

        // Sync failures are swallowed here. The local entry is already stored and the caller never
        // sees the error.
        runCatching {
            getApi().syncHistory(
                HistorySyncRequest(
                    items = listOf(
                        HistorySyncItem(
                            contentId = contentId,
                            vodId = item.vodId,
                            sourceKey = item.sourceKey,
                            episode = episodeIndex,
                            title = title,
                            cover = cover,
                            episodeLabel = episodeLabel,
                            sourceName = sourceName,
                            url = url,
                            progress = progressSec,
                            duration = durationSec,
                            timestamp = now,
                        )
                    )
                )
            )
        }
    }

    /**
     * Favorites and history sync independently, so a failure in one does not skip the other.
     */
    private suspend fun syncLocalDataToCloud() {
        val localFavorites = preferences.getLocalFavorites()
        if (localFavorites.isNotEmpty()) {
            runCatching {
                val response = getApi().syncFavorites(
                    FavoriteSyncRequest(
                        items = localFavorites.map {
                            FavoriteToggleRequest(
                                contentId = it.contentId,
                                doubanId = it.doubanId,
                                title = it.title,
                                cover = it.cover,
                                rate = it.rate,
                                year = it.year,
                                mediaType = it.mediaType,
                            )
                        }
                    )
                )
                // The local list is replaced only when the server returns items. A null response
                // keeps local data.
                response.data?.items?.let { preferences.replaceLocalFavorites(it) }
            }
        }

        // Duplicates are removed before upload, and the server's reply is deduped again before
        // storing.
        val localHistory = AppPreferences.dedupeWatchHistory(preferences.getLocalHistory())
        if (localHistory.isNotEmpty()) {
            runCatching {
                val response = getApi().syncHistory(
                    HistorySyncRequest(
                        items = localHistory.map {
                            HistorySyncItem(
                                contentId = it.contentId,
                                vodId = it.vodId.ifBlank { it.id },
                                sourceKey = it.sourceKey.ifBlank { "default" },
                                episode = it.episode,
                                title = it.title,
                                cover = it.cover,
                                episodeLabel = it.episodeLabel,
                                sourceName = it.sourceName,
                                url = it.url,
                                progress = it.progress,
                                duration = it.duration,
                                timestamp = it.timestamp,
                            )
                        }
                    )
                )
                response.data?.items?.let { preferences.replaceLocalHistory(AppPreferences.dedupeWatchHistory(it)) }
            }
        }
    }

}
