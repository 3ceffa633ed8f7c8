package com.dorrerix.tv.data.repository

import android.content.Context
import com.dorrerix.tv.data.api.HistoryDeleteRequest
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.local.AppPreferences

class DorrerixRepository(
    context: Context,
) {
    private val preferences = AppPreferences(context)

    /**
     * 观影历史：已登录时以服务端为主，返回前写入本地缓存；
     * 未登录或请求失败时回退本地。
     */
    suspend fun getHistory(): List<WatchHistoryItem> {
        if (preferences.getAuthToken().isNotBlank()) {
            // Any thrown error and a null item list both count as failure and fall back to the
            // local cache.
            val remote = runCatching { getApi().getHistory().data?.items }.getOrNull()
            if (remote != null) {
                val server = AppPreferences.dedupeWatchHistory(remote)
                // A successful fetch overwrites the whole local cache, dropping local-only
                // entries.
                preferences.replaceLocalHistory(server)
                return server
            }
        }
        return preferences.getLocalHistory()
    }

    /**
     * 删除单条历史。先删本地，已登录时再同步服务端：
     * 服务端上与该影片匹配的所有记录 ID 一并删除。
     */
    suspend fun deleteHistoryItem(item: WatchHistoryItem) {
        // Local removal stands even if the server delete fails, so the entry can reappear after
        // the next successful fetch.
        preferences.removeLocalHistory(item)
        if (preferences.getAuthToken().isBlank()) return

        val ids = buildList {
            if (item.serverId > 0) add(item.serverId)
            // If this fetch fails, only the item's own positive serverId is deleted.
            val server = runCatching { getApi().getHistory().data?.items.orEmpty() }.getOrDefault(emptyList())
            server
                .filter { row ->
                    (item.serverId > 0 && row.serverId == item.serverId) ||
                        AppPreferences.isSameHistoryFilm(row, item)
                }
                .mapNotNull { it.serverId.takeIf { id -> id > 0 } }
                .forEach { serverId -> if (serverId !in this) add(serverId) }
        }.distinct()

        if (ids.isEmpty()) return
        runCatching {
            getApi().deleteHistory(HistoryDeleteRequest(deleteIds = ids, clearAll = false))
        }
    }

    /**
     * 清空历史。先清本地缓存再同步服务端；未登录时仅清本地。
     */
    suspend fun clearHistory() {
        preferences.clearLocalHistory()
        val token = preferences.getAuthToken()
        if (token.isBlank()) return
        runCatching {
            getApi().deleteHistory(HistoryDeleteRequest(clearAll = true))
        }
    }

}
