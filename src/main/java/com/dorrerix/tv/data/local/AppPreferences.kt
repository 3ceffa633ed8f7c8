/*
 * Persists TV app settings, sign-in state, local watch history, local favorites, per-key
 * skip-intro seconds, an ignored update code and search history in the tvDataStore, storing lists
 * and maps as JSON strings. Reads are Flows mapped from the DataStore data, and the suspend
 * getters take the first emission as a snapshot. Each write runs inside an edit block, so reading,
 * changing and rewriting the JSON happen as one atomic DataStore update. Blank or unparsable list
 * and map values read as empty. The companion's isSameHistoryFilm decides when two history entries
 * are the same film, for both upserts and deduplication.
 */
package com.dorrerix.tv.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dorrerix.mobile.BuildConfig
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.WatchHistoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** App-wide persisted TV preferences */
class AppPreferences(private val context: Context) {
    /**
     * ignoreUnknownKeys lets stored JSON with fields the current models lack still decode, and
     * encodeDefaults writes default-valued fields so they are kept in what is stored.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Falls back to DEFAULT_SERVER_URL when no URL was stored; stored values were already
     * normalized by setServerUrl.
     */
    val serverUrlFlow: Flow<String> = context.tvDataStore.data.map { prefs ->
        prefs[Keys.SERVER_URL] ?: DEFAULT_SERVER_URL
    }

    val searchHistoryFlow: Flow<List<String>> = context.tvDataStore.data.map { prefs ->
        decodeList<String>(prefs[Keys.SEARCH_HISTORY])
    }

    /**
     * A blank stored token counts as absent, so a blank token and no token both give an empty
     * string from getAuthToken.
     */
    val authTokenFlow: Flow<String?> = context.tvDataStore.data.map { prefs ->
        prefs[Keys.AUTH_TOKEN]?.takeIf { it.isNotBlank() }
    }

    val memberFlow: Flow<MemberProfile?> = context.tvDataStore.data.map { prefs ->
        prefs[Keys.MEMBER_JSON]?.let { json.decodeFromString<MemberProfile>(it) }
    }

    val localHistoryFlow: Flow<List<WatchHistoryItem>> = context.tvDataStore.data.map { prefs ->
        decodeList<WatchHistoryItem>(prefs[Keys.LOCAL_HISTORY])
    }

    val localFavoritesFlow: Flow<List<FavoriteItem>> = context.tvDataStore.data.map { prefs ->
        decodeList<FavoriteItem>(prefs[Keys.LOCAL_FAVORITES])
    }

    /**
     * Each getter reads only the current value once, through the first emission of its Flow,
     * rather than observing changes.
     */
    suspend fun getServerUrl(): String = serverUrlFlow.first()

    suspend fun getAuthToken(): String = authTokenFlow.first().orEmpty()

    suspend fun getMember(): MemberProfile? = memberFlow.first()

    suspend fun getLocalHistory(): List<WatchHistoryItem> = localHistoryFlow.first()

    suspend fun getLocalFavorites(): List<FavoriteItem> = localFavoritesFlow.first()

    suspend fun setServerUrl(url: String) {
        val normalized = normalizeServerUrl(url)
        context.tvDataStore.edit { it[Keys.SERVER_URL] = normalized }
    }

    suspend fun saveAuth(token: String, member: MemberProfile?) {
        context.tvDataStore.edit { prefs -> saveAuthPreferences(prefs, token, member, json) }
    }

    /**
     * Removes token and member in one edit, so both Flows switch to null together.
     */
    suspend fun clearAuth() {
        context.tvDataStore.edit { prefs ->
            prefs.remove(Keys.AUTH_TOKEN)
            prefs.remove(Keys.MEMBER_JSON)
        }
    }

    /**
     * A matching prior entry fills whatever the new item lacks. For example, an item with
     * contentId 0 and a blank cover, matching a prior entry with contentId 42 and a cover, is
     * stored with 42 and that cover.
     */
    suspend fun upsertLocalHistory(item: WatchHistoryItem) {
        context.tvDataStore.edit { prefs ->
            val existing = decodeList<WatchHistoryItem>(prefs[Keys.LOCAL_HISTORY])
            val prior = existing.filter { isSameHistoryFilm(it, item) }
            val mergedContentId = when {
                item.contentId > 0L -> item.contentId
                else -> prior.firstOrNull { it.contentId > 0L }?.contentId ?: 0L
            }
            val mergedCover = item.cover.ifBlank {
                prior.firstOrNull { it.cover.isNotBlank() }?.cover.orEmpty()
            }
            val merged = item.copy(
                contentId = mergedContentId,
                cover = mergedCover,
            )
            // Filters against merged rather than item, because a filled-in contentId can match
            // further entries that the original item did not.
            val deduped = existing.filterNot { isSameHistoryFilm(it, merged) }
            // With a limit of 29 plus the merged item, the total is capped at 30. For example, 30
            // stored entries with one match gives 29 kept, plus merged, for 30. The merged item
            // stays first whatever its timestamp.
            val list = dedupeWatchHistory(deduped, limit = 29)
            val updated = (listOf(merged) + list).take(30)
            prefs[Keys.LOCAL_HISTORY] = json.encodeToString(updated)
        }
    }

    /**
     * Sorts the given items newest first, drops repeat films and keeps at most 30.
     */
    suspend fun replaceLocalHistory(items: List<WatchHistoryItem>) {
        context.tvDataStore.edit { prefs ->
            prefs[Keys.LOCAL_HISTORY] = json.encodeToString(dedupeWatchHistory(items, limit = 30))
        }
    }

    /**
     * Removes entries with the same positive serverId and also every entry that counts as the same
     * film.
     */
    suspend fun removeLocalHistory(item: WatchHistoryItem) {
        context.tvDataStore.edit { prefs ->
            val list = decodeList<WatchHistoryItem>(prefs[Keys.LOCAL_HISTORY]).filterNot {
                (item.serverId > 0L && it.serverId == item.serverId) || isSameHistoryFilm(it, item)
            }
            prefs[Keys.LOCAL_HISTORY] = json.encodeToString(list)
        }
    }

    suspend fun clearLocalHistory() {
        context.tvDataStore.edit { it.remove(Keys.LOCAL_HISTORY) }
    }

    /**
     * Matches by a positive contentId or a non-blank doubanId. Only the first match is removed. A
     * new item goes to the front, and the cap of 100 drops entries from the tail. The result is
     * set inside the edit block and returned once the edit finishes.
     */
    suspend fun toggleLocalFavorite(item: FavoriteItem): Boolean {
        var nowFavorited = false
        context.tvDataStore.edit { prefs ->
            val list = decodeList<FavoriteItem>(prefs[Keys.LOCAL_FAVORITES]).toMutableList()
            val idx = list.indexOfFirst {
                (item.contentId > 0L && it.contentId == item.contentId) ||
                    (item.doubanId.isNotBlank() && it.doubanId == item.doubanId)
            }
            if (idx >= 0) {
                list.removeAt(idx)
                nowFavorited = false
            } else {
                list.add(0, item)
                nowFavorited = true
            }
            prefs[Keys.LOCAL_FAVORITES] = json.encodeToString(list.take(100))
        }
        return nowFavorited
    }

    /**
     * Keeps the given order and the first 100 items without deduplicating.
     */
    suspend fun replaceLocalFavorites(items: List<FavoriteItem>) {
        context.tvDataStore.edit { prefs ->
            prefs[Keys.LOCAL_FAVORITES] = json.encodeToString(items.take(100))
        }
    }

    /**
     * Any one of the four rules is enough, so one call can remove several entries, for example
     * every entry whose trimmed title matches regardless of case.
     */
    suspend fun removeLocalFavorite(item: FavoriteItem) {
        context.tvDataStore.edit { prefs ->
            val list = decodeList<FavoriteItem>(prefs[Keys.LOCAL_FAVORITES]).filterNot {
                (item.id > 0L && it.id == item.id) ||
                    (item.contentId > 0L && it.contentId == item.contentId) ||
                    (item.doubanId.isNotBlank() && it.doubanId == item.doubanId) ||
                    (item.title.isNotBlank() && it.title.trim().equals(item.title.trim(), ignoreCase = true))
            }
            prefs[Keys.LOCAL_FAVORITES] = json.encodeToString(list)
        }
    }

    suspend fun clearLocalFavorites() {
        context.tvDataStore.edit { it.remove(Keys.LOCAL_FAVORITES) }
    }

    /**
     * Uses the same matching rules as toggleLocalFavorite, applied to a snapshot of the stored
     * list.
     */
    suspend fun isLocalFavorited(contentId: Long, doubanId: String): Boolean {
        return getLocalFavorites().any {
            (contentId > 0 && it.contentId == contentId) ||
                (doubanId.isNotBlank() && it.doubanId == doubanId)
        }
    }

    /**
     * Gives 0 when the key has no entry or the stored map is missing or unparsable.
     */
    suspend fun getSkipIntroSeconds(key: String): Int {
        val map = decodeMap(
            context.tvDataStore.data.first()[Keys.SKIP_INTRO_MAP],
        )
        return map[key] ?: 0
    }

    suspend fun setSkipIntroSeconds(key: String, seconds: Int) {
        context.tvDataStore.edit { prefs ->
            val map = decodeMap(prefs[Keys.SKIP_INTRO_MAP]).toMutableMap()
            // A value of zero or less deletes the key, so the map holds only positive seconds.
            if (seconds <= 0) map.remove(key) else map[key] = seconds
            prefs[Keys.SKIP_INTRO_MAP] = json.encodeToString(map)
        }
    }

    /**
     * Gives 0 when no code has been stored.
     */
    suspend fun getIgnoredUpdateCode(): Int =
        context.tvDataStore.data.first()[Keys.IGNORED_UPDATE_CODE] ?: 0

    suspend fun setIgnoredUpdateCode(versionCode: Int) {
        context.tvDataStore.edit { it[Keys.IGNORED_UPDATE_CODE] = versionCode }
    }

    suspend fun getSearchHistory(): List<String> = searchHistoryFlow.first()

    /**
     * Trims the keyword, puts it first and drops earlier entries that differ only by case, keeping
     * 12. For example, adding " foo " to ["Foo", "bar"] stores ["foo", "bar"]. A blank keyword
     * changes nothing.
     */
    suspend fun addSearchHistory(keyword: String) {
        val clean = keyword.trim()
        if (clean.isEmpty()) return
        context.tvDataStore.edit { prefs ->
            val existing = decodeList<String>(prefs[Keys.SEARCH_HISTORY])
            val updated = (listOf(clean) + existing.filterNot { it.equals(clean, ignoreCase = true) }).take(12)
            prefs[Keys.SEARCH_HISTORY] = json.encodeToString(updated)
        }
    }

    suspend fun clearSearchHistory() {
        context.tvDataStore.edit { it.remove(Keys.SEARCH_HISTORY) }
    }

    /**
     * reified keeps the element type available for decodeFromString. Any parse failure yields an
     * empty list, so the next write replaces the unreadable value.
     */
    private inline fun <reified T> decodeList(raw: String?): List<T> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString<List<T>>(raw) }.getOrDefault(emptyList())
    }

    private fun decodeMap(raw: String?): Map<String, Int> {
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching { json.decodeFromString<Map<String, Int>>(raw) }.getOrDefault(emptyMap())
    }

    /**
     * DataStore finds values by these key names and types, so renaming a key leaves the data
     * stored under the old name unread.
     */
    internal object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val AUTH_TOKEN = stringPreferencesKey("auth_token")
        val MEMBER_JSON = stringPreferencesKey("member_json")
        val LOCAL_HISTORY = stringPreferencesKey("local_history")
        val LOCAL_FAVORITES = stringPreferencesKey("local_favorites")
        val SKIP_INTRO_MAP = stringPreferencesKey("skip_intro_map")
        val IGNORED_UPDATE_CODE = intPreferencesKey("ignored_update_code")
        val SEARCH_HISTORY = stringPreferencesKey("search_history")
    }

    companion object {
        const val DEFAULT_SERVER_URL = BuildConfig.DEFAULT_SERVER_URL

        fun normalizeServerUrl(raw: String): String {
            var url = raw.trim()
            if (url.isEmpty()) url = DEFAULT_SERVER_URL
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://$url"
            }
            return url.trimEnd('/')
        }

        /**
         * Two entries are the same film when they share a positive contentId, or share a non-blank
         * title after trimming and lowercasing, or share a non-blank vodId and the same sourceKey,
         * with a blank sourceKey counting as "default".
         */
        fun isSameHistoryFilm(a: WatchHistoryItem, b: WatchHistoryItem): Boolean {
            if (a.contentId > 0 && b.contentId > 0 && a.contentId == b.contentId) return true
            val titleA = a.title.trim().lowercase()
            val titleB = b.title.trim().lowercase()
            if (titleA.isNotEmpty() && titleA == titleB) return true
            val vodA = a.vodId.trim()
            val vodB = b.vodId.trim()
            if (vodA.isNotEmpty() && vodA == vodB &&
                a.sourceKey.trim().ifEmpty { "default" } == b.sourceKey.trim().ifEmpty { "default" }
            ) {
                return true
            }
            return false
        }

        /** Keep first (newest) entry per title / contentId / vodId. */
        fun dedupeWatchHistory(items: List<WatchHistoryItem>, limit: Int = 30): List<WatchHistoryItem> {
            if (items.isEmpty()) return emptyList()
            // The sort is stable, so entries with equal timestamps keep their input order. Each
            // entry is kept only if no kept entry matches it, and the loop stops once limit
            // entries are kept.
            val sorted = items.sortedByDescending { it.timestamp }
            val out = mutableListOf<WatchHistoryItem>()
            for (item in sorted) {
                if (out.any { isSameHistoryFilm(it, item) }) continue
                out.add(item)
                if (out.size >= limit) break
            }
            return out
        }
    }
}
