package com.dorrerix.tv.data.repository

import android.os.Build
import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.data.api.ChannelsData
import com.dorrerix.tv.data.api.DorrerixApi
import com.dorrerix.tv.data.api.FavoriteDeleteRequest
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.FavoriteSyncRequest
import com.dorrerix.tv.data.api.FavoriteToggleRequest
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.FilmPageData
import com.dorrerix.tv.data.api.HistoryDeleteRequest
import com.dorrerix.tv.data.api.HistorySyncItem
import com.dorrerix.tv.data.api.HistorySyncRequest
import com.dorrerix.tv.data.api.HomeData
import com.dorrerix.tv.data.api.LegacyDramaListRequest
import com.dorrerix.tv.data.api.LegacyVodSourceConfig
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.NetworkClient
import com.dorrerix.tv.data.api.PasswordLoginRequest
import com.dorrerix.tv.data.api.QrCreateData
import com.dorrerix.tv.data.api.QrCreateRequest
import com.dorrerix.tv.data.api.QrPollData
import com.dorrerix.tv.data.api.SearchQrPollData
import com.dorrerix.tv.data.api.VodDetailData
import com.dorrerix.tv.data.api.VodDetailRequest
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodMatchRequest
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodParseData
import com.dorrerix.tv.data.api.VodParseRequest
import com.dorrerix.tv.data.api.VodSearchRequest
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.local.AppPreferences
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Connects the API exposed by NetworkClient with the local AppPreferences store. Most calls return
 * a Result, so exceptions are captured rather than thrown. Login, logout and setServerUrl also
 * push the new token or server URL into NetworkClient, so later requests use it.
 */
class DorrerixRepository(
    private val networkClient: NetworkClient,
    val preferences: AppPreferences
) {
    /**
     * Legacy source configs, filled lazily by searchVodBySource only when a requested key is
     * absent, and emptied by setServerUrl.
     */
    private var cachedLegacySources: List<LegacyVodSourceConfig> = emptyList()

    /**
     * Reads networkClient.api on every call instead of holding it, so each request uses whatever
     * api the client exposes at that moment.
     */
    private fun getApi(): DorrerixApi = networkClient.api

    suspend fun getHome(): Result<HomeData> = runCatching {
        // A missing data payload becomes an empty HomeData, so only thrown exceptions fail the
        // Result.
        val home = getApi().getHome().data ?: HomeData()
        // Server history replaces the local copy; without it the local history is shown.
        val history = if (home.continueWatching.isNotEmpty()) {
            // Duplicates are removed before the list is persisted, so the local copy and the
            // returned list are the same deduplicated history.
            val unique = AppPreferences.dedupeWatchHistory(home.continueWatching)
            preferences.replaceLocalHistory(unique)
            unique
        } else {
            preferences.getLocalHistory()
        }
        home.copy(continueWatching = history)
    }

    suspend fun getAppVersion(platform: String = ""): Result<AppUpdateInfo> = runCatching {
        // A null payload yields a default AppUpdateInfo, whose apkUrl is then trimmed like any
        // other.
        val info = getApi().getAppVersion(platform).data ?: AppUpdateInfo()
        var apkUrl = info.apkUrl.trim()
        // A relative APK path is resolved against the configured server.
        if (apkUrl.startsWith("/")) {
            // For a server URL S and a path "/app.apk" the result is S followed by "/app.apk"; an
            // absolute URL that does not start with "/" is returned unchanged apart from trimming.
            apkUrl = preferences.getServerUrl() + apkUrl
        }
        info.copy(apkUrl = apkUrl)
    }

    suspend fun getChannels(): Result<ChannelsData> = runCatching {
        getApi().getChannels().data ?: ChannelsData()
    }

    suspend fun getFilms(channel: String = "", genre: String = "", region: String = "", year: String = "", sort: String = "", page: Int = 1, limit: Int = 20): Result<FilmPageData> = runCatching {
        // Every filter is passed straight to the API; empty strings are the defaults, and a null
        // payload gives an empty FilmPageData.
        getApi().getFilms(channel, genre, region, year, sort, page, limit).data ?: FilmPageData()
    }

    suspend fun getFilmDetail(
        id: Long,
        doubanId: String?,
        title: String?,
    ): Result<FilmDetailData> {
        return runCatching {
            val api = getApi()
            // A positive id selects the lookup by id; otherwise the film is queried by doubanId
            // and title, with nulls sent as empty strings.
            val response = if (id > 0L) {
                api.getFilmDetail(id)
            } else {
                api.getFilmDetailByQuery(doubanId = doubanId.orEmpty(), title = title.orEmpty())
            }
            // A null payload fails the Result with the server's message, or with a default message
            // when that is blank.
            val detail = response.data ?: error(response.msg.ifBlank { "影片加载失败" })
            val token = preferences.getAuthToken()
            // Logged-in users get the server's favorite state; guests use the local one.
            val favoriteState = if (token.isNotBlank()) {
                detail.isFavorited
            } else {
                preferences.isLocalFavorited(detail.film.id, detail.film.doubanId)
            }
            // A local entry matches by contentId when the film id is positive, or by trimmed title
            // compared ignoring case.
            val localHistory = preferences.getLocalHistory().find {
                (detail.film.id > 0L && it.contentId == detail.film.id) ||
                    (detail.film.title.isNotBlank() &&
                        it.title.trim().equals(detail.film.title.trim(), ignoreCase = true))
            }
            // The server's history wins unless the local entry is strictly newer.
            val mergedHistory = when {
                detail.watchHistory == null -> localHistory
                localHistory == null -> detail.watchHistory
                // Ties go to the server: a server timestamp of 1000 against a local one of 1000
                // keeps the server entry, while a local 1001 wins.
                detail.watchHistory.timestamp >= localHistory.timestamp -> detail.watchHistory
                else -> localHistory
            }
            detail.copy(isFavorited = favoriteState, watchHistory = mergedHistory)
        }
    }

    suspend fun searchFilms(keyword: String, page: Int = 1): Result<FilmPageData> {
        return runCatching {
            getApi().searchFilms(keyword, page).data ?: FilmPageData()
        }
    }

    suspend fun createSearchQr(): Result<QrCreateData> {
        return runCatching {
            // Joins manufacturer and model; if both are empty, the trimmed result is blank and
            // "Android TV" is used.
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android TV" }
            val response = getApi().createSearchQr(QrCreateRequest(deviceName = deviceName))
            response.data ?: error(response.msg.ifBlank { "扫码搜片二维码生成失败" })
        }
    }

    suspend fun pollSearchQr(code: String, since: Long = 0L, wait: Int = 22): Result<SearchQrPollData> {
        return runCatching {
            // The wait value is forwarded to the server unchanged. A null payload is reported as
            // status "expired", so the caller sees the code as no longer valid.
            getApi().pollSearchQr(code = code, since = since, wait = wait).data
                ?: SearchQrPollData(status = "expired")
        }
    }

    suspend fun getVodSources(): Result<List<VodSourceInfo>> {
        return runCatching {
            // A null payload or a null sources field both yield an empty list.
            getApi().getVodSources().data?.sources ?: emptyList()
        }
    }

    suspend fun matchVod(
        contentId: Long,
        doubanId: String?,
        title: String?,
        year: String?,
        force: Boolean = false
    ): Result<List<VodMatchResult>> = runCatching {
        // Null doubanId, title and year are sent as empty strings; force is passed through as
        // given.
        val response = getApi().matchVod(
            VodMatchRequest(
                contentId = contentId,
                doubanId = doubanId.orEmpty(),
                title = title.orEmpty(),
                year = year.orEmpty(),
                force = force
            )
        )
        // A missing payload or missing matches both give an empty list rather than a failure.
        response.data?.matches.orEmpty()
    }

    suspend fun searchVodBySource(
        sourceKey: String,
        keyword: String,
        page: Int = 1,
        limit: Int = 24
    ): Result<List<VodDramaItem>> = runCatching {
        val normalizedSourceKey = sourceKey.trim()
        val normalizedKeyword = keyword.trim()
        // A blank key or keyword returns an empty list without any request.
        if (normalizedSourceKey.isEmpty() || normalizedKeyword.isEmpty()) {
            return@runCatching emptyList()
        }

        // The inner runCatching turns backend errors into null. A code other than 200 or a null
        // list also gives null, which triggers the legacy fallback. A non-null empty list is
        // returned as is, without any fallback.
        val backendResult = runCatching {
            val response = getApi().searchVodBySource(
                VodSearchRequest(
                    sourceKey = normalizedSourceKey,
                    keyword = normalizedKeyword,
                    page = page,
                    limit = limit
                )
            )
            if (response.code == 200) response.data?.list else null
        }.getOrNull()

        if (backendResult != null) {
            return@runCatching backendResult
        }

        // Backend search gave nothing: fall back to the legacy source, loading the source list if needed
        if (cachedLegacySources.none { it.key == normalizedSourceKey }) {
            // The list is reloaded only when the key is not cached yet; if the reload throws, the
            // previous cache is kept.
            cachedLegacySources = runCatching {
                getApi().getLegacyVodSources().data?.sources.orEmpty()
            }.getOrElse {
                cachedLegacySources
            }
        }

        // If the key is still unknown after the reload, the Result fails with an error message.
        val source = cachedLegacySources.firstOrNull { it.key == normalizedSourceKey }
            ?: error("线路不可用")
        // The legacy request carries page and limit as strings, and the resolved source config is
        // sent along with them.
        val fallback = getApi().searchLegacyDramaList(
            LegacyDramaListRequest(
                source = source,
                keyword = normalizedKeyword,
                page = page.toString(),
                limit = limit.toString()
            )
        )
        fallback.data?.list.orEmpty()
    }

    suspend fun getVodDetail(sourceKey: String, vodId: String?, vodName: String?): Result<VodDetailData> =
        runCatching {
            // A null payload fails the Result; callers in this class treat that as "source not
            // playable".
            getApi().getVodDetail(
                VodDetailRequest(
                    sourceKey = sourceKey,
                    vodId = vodId.orEmpty(),
                    vodName = vodName.orEmpty()
                )
            ).data ?: error("获取选集失败")
        }

    suspend fun parseVod(sourceKey: String, url: String): Result<VodParseData> =
        runCatching {
            // A null payload falls back to the input url as the play URL.
            getApi().parseVod(VodParseRequest(sourceKey = sourceKey, url = url)).data
                ?: VodParseData(playUrl = url)
        }

    companion object {
        /**
         * Page size for the per-source title searches in resolveBestPlayableSource.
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
        // Keys take the form "sourceKey:vodId". A candidate already tried in an earlier stage is
        // skipped later, so its detail is fetched at most once.
        val attemptedCandidates = linkedSetOf<String>()
        // Starts as a copy of the caller's cache and gains every new search result. It is handed
        // back in any ResolvedQuickPlay the method returns.
        val refreshedSourceResults = cachedSourceResults.toMutableMap()
        val resolvedMatches = existingMatches.toMutableList()

        // Matches are identified by sourceKey plus vodId; a duplicate is not appended.
        fun addMatchIfMissing(match: VodMatchResult) {
            if (resolvedMatches.none { it.sourceKey == match.sourceKey && it.vodId == match.vodId }) {
                resolvedMatches += match
            }
        }

        // Stage one runs only when the history names both a source and a vod id.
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
                // The episodes list is non-empty here, so the range is valid. With 5 episodes a
                // saved episode 7 becomes 4, and a negative one becomes 0.
                val restoredEpisode = watchHistory.episode.coerceIn(0, detailData.episodes.lastIndex)
                // Progress is in seconds, as recordProgress stores it. For example, 42.5 becomes
                // 42500 ms, and anything up to 5 seconds starts from 0.
                val resumePositionMs = if (watchHistory.progress > 5.0) {
                    (watchHistory.progress * 1000.0).toLong()
                } else {
                    0L
                }
                return ResolvedQuickPlay(
                    film = film,
                    match = matchedResult,
                    episodes = detailData.episodes,
                    episodeIndex = restoredEpisode,
                    startPositionMs = resumePositionMs,
                    vodDetail = detailData,
                    allMatches = resolvedMatches,
                    updatedSourceResults = refreshedSourceResults
                )
            }
        }

        // Known matches, including one added by the history stage, are iterated as a snapshot.
        // Only when there are none is matchVod asked, and its failure counts as no matches.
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

        // A match with a blank key, or a vodId of 0 or less, is skipped. Playback for matches
        // starts at episode 0, position 0.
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
                    // The source name falls back to the known source's name and then to the key.
                    // The vod name falls back to the detail name, then the match's name, then the
                    // film title.
                    return ResolvedQuickPlay(
                        film = film,
                        match = match.copy(
                            sourceName = sourceName,
                            vodName = detailData.name.ifBlank { match.vodName.ifBlank { film.title } }
                        ),
                        episodes = detailData.episodes,
                        episodeIndex = 0,
                        startPositionMs = 0L,
                        vodDetail = detailData,
                        allMatches = resolvedMatches,
                        updatedSourceResults = refreshedSourceResults
                    )
                }
            }
        }

        // Stage three searches each source by the trimmed film title.
        val keyword = film.title.trim()
        // With no sources supplied, the list is fetched; a failed fetch leaves nothing to search.
        val vodSources = if (sources.isEmpty()) {
            getVodSources().getOrDefault(emptyList())
        } else {
            sources
        }
        vodSources.forEach { source ->
            val sourceKey = source.key.trim()
            if (sourceKey.isEmpty()) return@forEach
            // A cached result for the key is reused. Otherwise the search result, even an empty
            // one, is stored in the map so it reaches the caller.
            val sourceResults = refreshedSourceResults[sourceKey]
                ?: searchVodBySource(
                    sourceKey = sourceKey,
                    keyword = keyword,
                    page = 1,
                    limit = SerialSearchLimit
                ).getOrDefault(emptyList())
                    .also { refreshedSourceResults[sourceKey] = it }
            if (sourceResults.isEmpty()) return@forEach
            // Prefers a result whose trimmed name equals the keyword ignoring case; otherwise it
            // takes the first result.
            val chosenItem = sourceResults.firstOrNull { it.name.trim().equals(keyword, ignoreCase = true) }
                ?: sourceResults.first()
            // Returns to the next source when this source and id were already tried in stage one
            // or two.
            if (!attemptedCandidates.add("$sourceKey:${chosenItem.id}")) return@forEach
            val detailData = getVodDetail(
                sourceKey = sourceKey,
                vodId = chosenItem.id.toString(),
                vodName = chosenItem.name
            ).getOrNull()
            if (detailData != null && detailData.episodes.isNotEmpty()) {
                val matchedResult = VodMatchResult(
                    sourceKey = sourceKey,
                    sourceName = source.name.ifBlank { sourceKey },
                    vodId = chosenItem.id,
                    vodName = detailData.name.ifBlank { chosenItem.name }
                )
                addMatchIfMissing(matchedResult)
                // Only this stage sets vodItem, the search item the match was taken from.
                return ResolvedQuickPlay(
                    film = film,
                    match = matchedResult,
                    episodes = detailData.episodes,
                    episodeIndex = 0,
                    startPositionMs = 0L,
                    vodItem = chosenItem,
                    vodDetail = detailData,
                    allMatches = resolvedMatches,
                    updatedSourceResults = refreshedSourceResults
                )
            }
        }

        // Reached only when no stage found a detail with at least one episode.
        return null
    }

    suspend fun loginWithPassword(email: String, password: String): Result<MemberProfile> = runCatching {
        val envelope = getApi().loginWithPassword(PasswordLoginRequest(email = email.trim(), password = password))
        val data = envelope.data
        // A code other than 200, a missing payload or a blank token all fail the Result with the
        // server message or a default one.
        if (envelope.code != 200 || data == null || data.token.isBlank()) {
            throw IllegalStateException(envelope.msg.ifBlank { "登录失败，请检查邮箱和密码" })
        }
        // Without a member in the reply, a profile holding only the trimmed email is stored.
        val member = data.member ?: MemberProfile(email = email.trim())
        preferences.saveAuth(data.token, member)
        networkClient.updateRuntimeConfig(token = data.token)
        // Runs after the token is saved and given to the client. Its own failures are swallowed,
        // so login still succeeds.
        syncLocalDataToCloud()
        member
    }

    suspend fun createLoginQr(): Result<QrCreateData> = runCatching {
        // The same device-name rule as createSearchQr: a blank manufacturer and model give
        // "Android TV".
        val device = (Build.MANUFACTURER + " " + Build.MODEL).trim().ifBlank { "Android TV" }
        val envelope = getApi().createQr(QrCreateRequest(deviceName = device))
        envelope.data ?: throw IllegalStateException(envelope.msg.ifBlank { "二维码生成失败" })
    }

    suspend fun pollLoginQr(code: String): Result<QrPollData> = runCatching {
        val envelope = getApi().pollQr(code)
        // A null payload is treated as an expired code, so no auth is saved.
        val data = envelope.data ?: QrPollData(status = "expired")
        // Auth is saved and local data uploaded only for a confirmed status that carries a token;
        // other statuses are returned as they are.
        if (data.status == "confirmed" && data.token.isNotBlank()) {
            preferences.saveAuth(data.token, data.member)
            networkClient.updateRuntimeConfig(token = data.token)
            syncLocalDataToCloud()
        }
        data
    }

    /**
     * Without a token this succeeds with null and makes no request.
     */
    suspend fun refreshMember(): Result<MemberProfile?> = runCatching {
        val token = preferences.getAuthToken()
        if (token.isBlank()) {
            null
        } else {
            val envelope = getApi().getMe()
            val member = envelope.data
            if (envelope.code == 200 && member != null) {
                // Keeps the stored token and replaces only the member profile. A code other than
                // 200 or a missing member returns null without clearing auth.
                preferences.saveAuth(preferences.getAuthToken(), member)
                member
            } else {
                null
            }
        }
    }

    suspend fun logout() {
        // Server-side logout is best effort; local auth is cleared regardless.
        runCatching { getApi().logout() }
        preferences.clearAuth()
        networkClient.updateRuntimeConfig(token = "")
    }

    suspend fun setServerUrl(url: String) {
        // The normalized URL is persisted and passed to the client. The legacy source cache is
        // emptied so configs are reloaded for the new server.
        val normalized = AppPreferences.normalizeServerUrl(url)
        preferences.setServerUrl(normalized)
        networkClient.updateRuntimeConfig(serverUrl = normalized)
        cachedLegacySources = emptyList()
    }

    suspend fun getFavoritesPage(page: Int = 1, limit: Int = 24): Pair<List<FavoriteItem>, Long> {
        // The remote list is used only with a token, and a failed request counts as no remote
        // data.
        val remote = if (preferences.getAuthToken().isBlank()) {
            null
        } else {
            runCatching { getApi().getFavorites(page, limit).data }.getOrNull()
        }
        if (remote != null) {
            // Only page 1 replaces the local cache, so the local copy mirrors the first remote
            // page.
            if (page == 1) preferences.replaceLocalFavorites(remote.items)
            return remote.items to remote.total
        }
        val local = preferences.getLocalFavorites()
        // The local fallback has no paging: page 1 returns every local item, and later pages
        // return an empty list. The total is always the local count, so with 30 local items page 2
        // gives nothing and a total of 30.
        return if (page == 1) local to local.size.toLong() else emptyList<FavoriteItem>() to local.size.toLong()
    }

    suspend fun getFavorites(): List<FavoriteItem> {
        // One page of 40 items; favorites beyond it are not returned.
        return getFavoritesPage(1, 40).first
    }

    suspend fun toggleFavorite(film: FilmCard): Boolean {
        // The local record uses the poster as cover, or the backdrop when the poster is blank, and
        // is stamped with the current time.
        val localFavorite = FavoriteItem(
            contentId = film.id,
            doubanId = film.doubanId,
            title = film.title,
            cover = film.poster.ifBlank { film.backdrop },
            rate = film.rate,
            year = film.year,
            mediaType = film.mediaType,
            createdAt = System.currentTimeMillis()
        )
        val remote = if (preferences.getAuthToken().isBlank()) {
            null
        } else {
            runCatching {
                val request = FavoriteToggleRequest(
                    contentId = film.id,
                    doubanId = film.doubanId,
                    title = film.title,
                    cover = localFavorite.cover,
                    rate = film.rate,
                    year = film.year,
                    mediaType = film.mediaType
                )
                // The server's favorited flag, or null when the reply has no payload.
                getApi().toggleFavorite(request).data?.favorited
            }.getOrNull()
        }
        if (remote != null) {
            // When the server answers, the local copy is flipped as well. The server's value is
            // returned and the local toggle result is discarded.
            preferences.toggleLocalFavorite(localFavorite)
            return remote
        }
        // Guests, and failed remote calls, get the local toggle's result.
        return preferences.toggleLocalFavorite(localFavorite)
    }

    // Removes the item locally and, when signed in, on the server as well.
    suspend fun deleteFavoriteItem(item: FavoriteItem) {
        preferences.removeLocalFavorite(item)
        val token = preferences.getAuthToken()
        if (token.isBlank()) return

        // With a known server id the item is deleted directly, and errors are ignored.
        if (item.id > 0L) {
            runCatching { getApi().deleteFavorites(FavoriteDeleteRequest(listOf(item.id))) }
            return
        }

        // Without a server id, look the item up among the first page of remote favorites.
        val remoteItems = runCatching { getApi().getFavorites(page = 1, limit = 100).data?.items ?: emptyList() }.getOrDefault(emptyList())
        // A remote item matches by contentId, by doubanId, or by trimmed title ignoring case; ids
        // of 0 or less are dropped.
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

        // A linked set keeps each id once and in order of discovery.
        val ids = linkedSetOf<Long>()
        knownItems.forEach { item ->
            if (item.id > 0L) ids.add(item.id)
        }

        // Reads up to 10 pages of 100. It stops early when a request fails or a page is short; for
        // example, 250 remote items stop after page 3, which holds 50.
        var page = 1
        do {
            val data = runCatching { getApi().getFavorites(page = page, limit = 100).data }.getOrNull() ?: break
            data.items.forEach { item -> if (item.id > 0L) ids.add(item.id) }
            if (data.items.size < 100) break
            page += 1
        } while (page <= 10)

        if (ids.isNotEmpty()) {
            // All ids go in one delete request, and its failure is ignored.
            runCatching { getApi().deleteFavorites(FavoriteDeleteRequest(ids.toList())) }
        }
    }

    /**
     * 观影历史：已登录时以服务端为主，返回前写入本地缓存；
     * 未登录或请求失败时回退本地。
     */
    suspend fun getHistory(): List<WatchHistoryItem> {
        if (preferences.getAuthToken().isNotBlank()) {
            val remote = runCatching { getApi().getHistory().data?.items }.getOrNull()
            if (remote != null) {
                // Deduplicated server history replaces the local copy before it is returned; a
                // failed request falls through to the local history.
                val server = AppPreferences.dedupeWatchHistory(remote)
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
        preferences.removeLocalHistory(item)
        if (preferences.getAuthToken().isBlank()) return

        // Starts with the item's own server id. It then adds ids of server rows with the same
        // serverId or the same film per isSameHistoryFilm, skipping duplicates. A failed fetch
        // leaves only the item's own id.
        val ids = buildList {
            if (item.serverId > 0) add(item.serverId)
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
            getApi().deleteHistory(HistoryDeleteRequest(ids = ids, all = false))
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
            // Local history is already gone by this point, and a server failure is ignored.
            getApi().deleteHistory(HistoryDeleteRequest(all = true))
        }
    }

    suspend fun recordProgress(
        contentId: Long,
        vodId: String,
        sourceKey: String,
        sourceName: String,
        title: String,
        cover: String,
        episodeIndex: Int,
        episodeLabel: String,
        url: String,
        progressSec: Double,
        durationSec: Double,
    ) {
        val now = System.currentTimeMillis()
        // For 600 s watched of 1800 s, the percent is 33, clamped to 0..100; a duration of 0 or
        // less gives 0.
        val percent = if (durationSec > 0) ((progressSec / durationSec) * 100).roundToInt().coerceIn(0, 100) else 0
        // Rounded up to whole minutes: 1800 - 600 = 1200 s gives 20, and 1230 s gives 21. It is 0
        // once progress reaches the duration.
        val remainingMinutes = if (durationSec > progressSec) ceil((durationSec - progressSec) / 60.0).toInt() else 0
        // A blank vodId falls back to the contentId as text for both id and vodId, and a blank
        // sourceKey becomes "default".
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
            percent = percent,
            remainingMinutes = remainingMinutes,
            timestamp = now,
        )

        // The local history is always updated first, so guests and failed uploads still keep the
        // progress.
        preferences.upsertLocalHistory(item)

        // Only signed-in users get their progress pushed to the cloud.
        val token = preferences.getAuthToken()
        if (token.isBlank()) return

        // Upload errors are ignored; the upload sends the same vodId and sourceKey fallbacks as
        // the local item.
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
     * Uploads all local favorites, then the deduplicated local history. Each step has its own
     * runCatching, so one failing does not stop the other. A non-null reply list replaces the
     * matching local store.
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
                // Only a reply carrying items replaces local favorites; otherwise the local list
                // stays as it was.
                response.data?.items?.let { preferences.replaceLocalFavorites(it) }
            }
        }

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
                // The server's history is deduplicated before it replaces the local copy.
                response.data?.items?.let { preferences.replaceLocalHistory(AppPreferences.dedupeWatchHistory(it)) }
            }
        }
    }
}
