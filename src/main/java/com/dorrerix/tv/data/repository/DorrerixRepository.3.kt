package com.dorrerix.tv.data.repository

import com.dorrerix.tv.data.api.LegacyDramaListRequest
import com.dorrerix.tv.data.api.LegacyVodSourceConfig
import com.dorrerix.tv.data.api.VodDetailData
import com.dorrerix.tv.data.api.VodDetailRequest
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodMatchRequest
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodParseData
import com.dorrerix.tv.data.api.VodParseRequest
import com.dorrerix.tv.data.api.VodSearchRequest

class DorrerixRepository {
    private var cachedLegacySources: List<LegacyVodSourceConfig> = emptyList()

    suspend fun matchVod(
        contentId: Long,
        doubanId: String?,
        title: String?,
        year: String?,
        force: Boolean = false
    ): Result<List<VodMatchResult>> = runCatching {
        val response = api.matchVod(
            VodMatchRequest(
                contentId = contentId,
                doubanId = doubanId,
                title = title,
                year = year,
                forceMatch = force
            )
        )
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
        if (normalizedSourceKey.isEmpty() || normalizedKeyword.isEmpty()) {
            // Blank key or keyword succeeds with an empty list and makes no request.
            return@runCatching emptyList()
        }

        val backendResult = runCatching {
            val response = api.searchVodBySource(
                VodSearchRequest(
                    sourceKey = normalizedSourceKey,
                    keyword = normalizedKeyword,
                    page = page,
                    limit = limit
                )
            )
            // A non-200 code or null data yields null and falls through to the legacy source, but
            // an empty list counts as a result and is returned. Exceptions here are swallowed for
            // the same fallback.
            if (response.code == 200) response.data?.list else null
        }.getOrNull()

        if (backendResult != null) {
            return@runCatching backendResult
        }

        // Backend search gave nothing: fall back to the legacy source, loading the source list if needed
        if (cachedLegacySources.none { it.key == normalizedSourceKey }) {
            // The list is reloaded only when the key is missing. If the reload fails, the previous
            // cache is kept.
            cachedLegacySources = runCatching {
                api.getLegacyVodSources().data?.sources.orEmpty()
            }.getOrElse {
                cachedLegacySources
            }
        }

        val source = cachedLegacySources.firstOrNull { it.key == normalizedSourceKey }
            ?: error("线路不可用")
        val fallback = api.searchLegacyDramaList(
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
            api.getVodDetail(
                VodDetailRequest(
                    sourceKey = sourceKey,
                    vodId = vodId,
                    vodName = vodName
                )
            ).data ?: error("获取选集失败")
        }

    suspend fun parseVod(sourceKey: String, url: String): Result<VodParseData> =
        runCatching {
            // Null data still succeeds, returning the input url unchanged.
            api.parseVod(VodParseRequest(sourceKey = sourceKey, url = url)).data
                ?: VodParseData(url = url)
        }
}
