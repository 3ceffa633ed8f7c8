package com.dorrerix.tv.data.repository

import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.data.api.ChannelsData
import com.dorrerix.tv.data.api.FilmPageData
import com.dorrerix.tv.data.api.HomeData
import com.dorrerix.tv.data.api.LegacyVodSourceConfig
import com.dorrerix.tv.data.api.NetworkClient
import com.dorrerix.tv.data.api.DorrerixApi
import com.dorrerix.tv.data.local.AppPreferences

class DorrerixRepository(
    private val networkClient: NetworkClient,
    val preferences: AppPreferences
) {
    private var cachedLegacySources: List<LegacyVodSourceConfig> = emptyList()

    /**
     * Read from networkClient on every access and never held here.
     */
    private val api: DorrerixApi get() = networkClient.api

    /**
     * Network and parsing errors come back as a failed Result instead of being thrown.
     */
    suspend fun getHome(): Result<HomeData> = runCatching {
        // A response without data becomes an empty HomeData, which falls through to the local
        // history below.
        val home = api.getHome().data ?: HomeData()
        // Server history replaces the local copy; without it the local history is shown.
        val history = if (home.continueWatching.isNotEmpty()) {
            // The deduplicated list is both stored and returned, so the screen and the local copy
            // always match.
            val unique = AppPreferences.dedupeWatchHistory(home.continueWatching)
            preferences.replaceLocalHistory(unique)
            unique
        } else {
            preferences.getLocalHistory()
        }
        home.copy(continueWatching = history)
    }

    suspend fun getAppVersion(platform: String = ""): Result<AppUpdateInfo> = runCatching {
        val info = api.getAppVersion(platform).data ?: AppUpdateInfo()
        var apkUrl = info.apkUrl.trim()
        // A relative APK path is resolved against the configured server.
        if (apkUrl.startsWith("/")) {
            // Absolute URLs are left unchanged; "/app.apk" becomes the server URL followed by
            // "/app.apk".
            apkUrl = preferences.getServerUrl() + apkUrl
        }
        info.copy(apkUrl = apkUrl)
    }

    suspend fun getChannels(): Result<ChannelsData> = runCatching {
        api.getChannels().data ?: ChannelsData()
    }

    suspend fun getFilms(channel: String = "", genre: String = "", region: String = "", year: String = "", sort: String = "", page: Int = 1, limit: Int = 20): Result<FilmPageData> = runCatching {
        api.getFilms(channel, genre, region, year, sort, page, limit).data ?: FilmPageData()
    }

}
