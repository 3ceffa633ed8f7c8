/*
 * Declares the app's HTTP endpoints as a Retrofit interface: each suspend method maps to one GET
 * or POST and returns its response wrapped in ApiEnvelope. GET methods pass their arguments as
 * query or path values, and POST methods send a request object as the body. Paths have no leading
 * slash, so they resolve against the base URL set when Retrofit is built. Most routes sit under
 * api/tv; history and the legacy source calls use other prefixes.
 */
package com.dorrerix.tv.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DorrerixApi {
    @GET("api/tv/home")
    suspend fun getHome(): ApiEnvelope<HomeData>

    /**
     * Retrofit leaves out only null query values, so the empty-string defaults are still sent. A
     * call with no arguments requests channel=&genre=&region=&year=&sort=&page=1&limit=20.
     */
    @GET("api/tv/films")
    suspend fun getFilms(
        @Query("channel") channel: String = "",
        @Query("genre") genre: String = "",
        @Query("region") region: String = "",
        @Query("year") year: String = "",
        @Query("sort") sort: String = "",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiEnvelope<FilmPageData>

    /**
     * The keyword has no default and must be given; page and limit default as in getFilms.
     */
    @GET("api/tv/search")
    suspend fun searchFilms(
        @Query("q") keyword: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiEnvelope<FilmPageData>

    @GET("api/tv/channels")
    suspend fun getChannels(): ApiEnvelope<ChannelsData>

    /**
     * The id fills the path segment, so getFilmDetail(42) requests api/tv/film/42.
     */
    @GET("api/tv/film/{id}")
    suspend fun getFilmDetail(@Path("id") id: Long): ApiEnvelope<FilmDetailData>

    /**
     * Either argument can be given alone; the other is still sent as an empty value.
     */
    @GET("api/tv/film")
    suspend fun getFilmDetailByQuery(
        @Query("douban_id") doubanId: String = "",
        @Query("title") title: String = ""
    ): ApiEnvelope<FilmDetailData>

    @GET("api/tv/app/version")
    suspend fun getAppVersion(
        @Query("platform") platform: String = ""
    ): ApiEnvelope<AppUpdateInfo>

    @POST("api/tv/auth/qr/create")
    suspend fun createQr(@Body body: QrCreateRequest): ApiEnvelope<QrCreateData>

    @POST("api/tv/search/qr/create")
    suspend fun createSearchQr(@Body body: QrCreateRequest): ApiEnvelope<QrCreateData>

    /**
     * since and wait go out on every call, as 0 and 22 unless the caller passes others.
     */
    @GET("api/tv/search/qr/poll")
    suspend fun pollSearchQr(
        @Query("code") code: String,
        @Query("since") since: Long = 0,
        @Query("wait") wait: Int = 22
    ): ApiEnvelope<SearchQrPollData>

    @GET("api/tv/auth/qr/poll")
    suspend fun pollQr(@Query("code") code: String): ApiEnvelope<QrPollData>

    @POST("api/tv/auth/login")
    suspend fun loginWithPassword(@Body body: PasswordLoginRequest): ApiEnvelope<PasswordLoginData>

    @GET("api/tv/auth/me")
    suspend fun getMe(): ApiEnvelope<MemberProfile>

    @GET("api/tv/favorites")
    suspend fun getFavorites(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50
    ): ApiEnvelope<FavoriteListData>

    @POST("api/tv/favorites/sync")
    suspend fun syncFavorites(@Body body: FavoriteSyncRequest): ApiEnvelope<FavoriteListData>

    @POST("api/tv/favorites/toggle")
    suspend fun toggleFavorite(@Body body: FavoriteToggleRequest): ApiEnvelope<FavoriteToggleData>

    /**
     * The result's data type is Unit, so callers read only the envelope.
     */
    @POST("api/tv/favorites/delete")
    suspend fun deleteFavorites(@Body body: FavoriteDeleteRequest): ApiEnvelope<Unit>

    /**
     * The history routes use the api/member prefix rather than api/tv.
     */
    @GET("api/member/history")
    suspend fun getHistory(): ApiEnvelope<HistoryListData>

    @POST("api/member/history/sync")
    suspend fun syncHistory(@Body body: HistorySyncRequest): ApiEnvelope<HistoryListData>

    @POST("api/member/history/delete")
    suspend fun deleteHistory(@Body body: HistoryDeleteRequest): ApiEnvelope<Unit>

    @POST("api/tv/auth/logout")
    suspend fun logout(): ApiEnvelope<Unit>

    @GET("api/tv/vod/sources")
    suspend fun getVodSources(): ApiEnvelope<VodSourcesData>

    @POST("api/tv/vod/match")
    suspend fun matchVod(@Body body: VodMatchRequest): ApiEnvelope<VodMatchData>

    @POST("api/tv/vod/detail")
    suspend fun getVodDetail(@Body body: VodDetailRequest): ApiEnvelope<VodDetailData>

    @POST("api/tv/vod/search")
    suspend fun searchVodBySource(@Body body: VodSearchRequest): ApiEnvelope<VodSearchData>

    @POST("api/tv/vod/parse")
    suspend fun parseVod(@Body body: VodParseRequest): ApiEnvelope<VodParseData>

    /**
     * searchLegacyDramaList returns the same VodSearchData type as searchVodBySource.
     */
    @GET("api/vod-sources")
    suspend fun getLegacyVodSources(): ApiEnvelope<LegacyVodSourcesData>

    @POST("api/drama/list")
    suspend fun searchLegacyDramaList(@Body body: LegacyDramaListRequest): ApiEnvelope<VodSearchData>
}
