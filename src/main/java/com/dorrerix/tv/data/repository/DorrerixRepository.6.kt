package com.dorrerix.tv.data.repository

import android.content.Context
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.FavoriteToggleRequest
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.LegacyVodSourceConfig
import com.dorrerix.tv.data.api.NetworkClient
import com.dorrerix.tv.data.local.AppPreferences

class DorrerixRepository(
    private val context: Context,
    private val preferences: AppPreferences = AppPreferences(context),
    private val networkClient: NetworkClient = NetworkClient(preferences)
) {
    private var cachedLegacySources: List<LegacyVodSourceConfig> = emptyList()

    suspend fun logout() {
        // Server-side logout is best effort; local auth is cleared regardless.
        runCatching { getApi().logout() }
        preferences.clearAuth()
        networkClient.updateRuntimeConfig(token = "")
    }

    suspend fun setServerUrl(url: String) {
        val normalized = AppPreferences.normalizeServerUrl(url)
        preferences.setServerUrl(normalized)
        networkClient.updateRuntimeConfig(serverUrl = normalized)
        // Cached sources came from the previous server and are dropped so they are fetched again.
        cachedLegacySources = emptyList()
    }

    suspend fun getFavoritesPage(page: Int = 1, limit: Int = 24): Pair<List<FavoriteItem>, Long> {
        val remote = if (preferences.getAuthToken().isBlank()) {
            null
        } else {
            runCatching { getApi().getFavorites(page, limit).data }.getOrNull()
        }
        if (remote != null) {
            // Only the first page replaces the stored copy, so the offline list holds at most one
            // page, here up to 24 items by default.
            if (page == 1) preferences.replaceLocalFavorites(remote.items)
            return remote.items to remote.total
        }
        val local = preferences.getLocalFavorites()
        // The offline fallback is not paged: page 1 returns the whole stored list, later pages
        // return nothing, and the total is always the stored count.
        return if (page == 1) local to local.size.toLong() else emptyList<FavoriteItem>() to local.size.toLong()
    }

    suspend fun getFavorites(): List<FavoriteItem> {
        return getFavoritesPage(1, 40).first
    }

    suspend fun toggleFavorite(film: FilmCard): Boolean {
        val localFavorite = FavoriteItem(
            id = film.id,
            douban_id = film.doubanId,
            title = film.title,
            cover = film.poster.ifBlank { film.backdrop },
            rate = film.rate,
            year = film.year,
            type = film.mediaType,
            createdAt = System.currentTimeMillis()
        )
        val remote = if (preferences.getAuthToken().isBlank()) {
            null
        } else {
            runCatching {
                val request = FavoriteToggleRequest(
                    id = film.id,
                    douban_id = film.doubanId,
                    title = film.title,
                    cover = localFavorite.cover,
                    rate = film.rate,
                    year = film.year,
                    type = film.mediaType
                )
                // A failed call or a missing favorited field gives null, which falls back to the
                // local toggle only.
                getApi().toggleFavorite(request).data?.favorited
            }.getOrNull()
        }
        if (remote != null) {
            // The stored list is flipped as well so it follows along, but the caller gets the
            // server's answer.
            preferences.toggleLocalFavorite(localFavorite)
            return remote
        }
        return preferences.toggleLocalFavorite(localFavorite)
    }

}
