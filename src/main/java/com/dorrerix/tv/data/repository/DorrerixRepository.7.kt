package com.dorrerix.tv.data.repository

import com.dorrerix.tv.data.api.FavoriteDeleteRequest
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.local.AppPreferences

class DorrerixRepository(private val preferences: AppPreferences) {

    // Removes the item locally and, when signed in, on the server as well.
    suspend fun deleteFavoriteItem(item: FavoriteItem) {
        // Local removal happens first, even when signed out or the server call fails.
        preferences.removeLocalFavorite(item)
        val token = preferences.getAuthToken()
        if (token.isBlank()) return

        if (item.id > 0L) {
            runCatching { getApi().deleteFavorites(FavoriteDeleteRequest(listOf(item.id))) }
            return
        }

        // Without a server id, look the item up among the first page of remote favorites.
        val remoteItems = runCatching { getApi().getFavorites(page = 1, pageSize = 100).data?.items ?: emptyList() }.getOrDefault(emptyList())
        // Any one match suffices (content id, douban id, or trimmed title ignoring case), so
        // several remote entries can be deleted; ids of zero or below are dropped.
        val ids = remoteItems.filter { remote ->
            (item.contentId > 0L && remote.contentId == item.contentId) ||
                (item.doubanId.isNotBlank() && remote.doubanId == item.doubanId) ||
                (item.title.isNotBlank() && remote.title.trim().equals(item.title.trim(), ignoreCase = true))
        }.map { it.id }.filter { it > 0L }
        if (ids.isEmpty()) return
        runCatching { getApi().deleteFavorites(FavoriteDeleteRequest(ids)) }
    }

    // Clears local favorites and, when signed in, deletes the known and up to ten pages of remote ones.
    suspend fun clearFavorites(knownItems: List<FavoriteItem> = emptyList()) {
        preferences.clearLocalFavorites()
        val token = preferences.getAuthToken()
        if (token.isBlank()) return

        // A set, so ids both known and fetched are sent once.
        val ids = linkedSetOf<Long>()
        knownItems.forEach { item ->
            if (item.id > 0L) ids.add(item.id)
        }

        var page = 1
        do {
            // A failed fetch or null data ends paging, but ids gathered so far are still deleted.
            val data = runCatching { getApi().getFavorites(page = page, pageSize = 100).data }.getOrNull() ?: break
            data.items.forEach { item -> if (item.id > 0L) ids.add(item.id) }
            // A page shorter than 100 is the last one; at most 10 pages (1000 items) are read.
            if (data.items.size < 100) break
            page += 1
        } while (page <= 10)

        if (ids.isNotEmpty()) {
            runCatching { getApi().deleteFavorites(FavoriteDeleteRequest(ids.toList())) }
        }
    }
}
