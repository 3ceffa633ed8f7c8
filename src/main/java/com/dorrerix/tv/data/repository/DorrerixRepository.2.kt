package com.dorrerix.tv.data.repository

import android.os.Build
import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.FilmPageData
import com.dorrerix.tv.data.api.QrCreateData
import com.dorrerix.tv.data.api.QrCreateRequest
import com.dorrerix.tv.data.api.SearchQrPollData
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.local.AppPreferences

class DorrerixRepository(private val preferences: AppPreferences) {

    suspend fun getFilmDetail(
        id: Long,
        doubanId: String?,
        title: String?,
    ): Result<FilmDetailData> {
        return runCatching {
            val api = getApi()
            // Only a positive id is looked up directly; zero or negative ids fall back to a query
            // by doubanId and title.
            val response = if (id > 0L) {
                api.getFilmDetail(id)
            } else {
                api.getFilmDetailByQuery(doubanId = doubanId, title = title)
            }
            // A null payload becomes a failure carrying the server message, or a fixed text when
            // that message is blank.
            val detail = response.data ?: error(response.msg.ifBlank { "影片加载失败" })
            val token = preferences.getAuthToken()
            // Logged-in users get the server's favorite state; guests use the local one.
            val favoriteState = if (!token.isNullOrBlank()) {
                detail.isFavorited
            } else {
                preferences.isLocalFavorited(detail.film.id, detail.film.doubanId)
            }
            // A history entry matches on content id when the film has a positive id, or else on a
            // trimmed, case-insensitive title; the first match in list order is used.
            val localHistory = preferences.getLocalHistory().find {
                (detail.film.id > 0L && it.contentId == detail.film.id) ||
                    (detail.film.title.isNotBlank() &&
                        it.title.trim().equals(detail.film.title.trim(), ignoreCase = true))
            }
            // The server's history wins unless the local entry is strictly newer.
            val mergedHistory = when {
                detail.watchHistory == null -> localHistory
                localHistory == null -> detail.watchHistory
                detail.watchHistory.timestamp >= localHistory.timestamp -> detail.watchHistory
                else -> localHistory
            }
            detail.copy(isFavorited = favoriteState, watchHistory = mergedHistory)
        }
    }

    suspend fun searchFilms(keyword: String, page: Int = 1): Result<FilmPageData> {
        return runCatching {
            // A null payload yields an empty page rather than a failure.
            getApi().searchFilms(keyword, page).data ?: FilmPageData()
        }
    }

    suspend fun createSearchQr(): Result<QrCreateData> {
        return runCatching {
            val deviceMeta = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android TV" }
            val response = getApi().createSearchQr(QrCreateRequest(deviceMeta = deviceMeta))
            response.data ?: error(response.msg.ifBlank { "扫码搜片二维码生成失败" })
        }
    }

    suspend fun pollSearchQr(code: String, since: Long = 0L, wait: Int = 22): Result<SearchQrPollData> {
        return runCatching {
            // A null payload is reported as an expired code, not as a failure.
            getApi().pollSearchQr(code = code, since = since, wait = wait).data
                ?: SearchQrPollData(status = "expired")
        }
    }

    suspend fun getVodSources(): Result<List<VodSourceInfo>> {
        return runCatching {
            getApi().getVodSources().data?.sources ?: emptyList()
        }
    }

}
