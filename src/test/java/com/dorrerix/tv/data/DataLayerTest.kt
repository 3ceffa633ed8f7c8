/*
 * Tests the app's repository and preferences against a fresh stub server process for each test,
 * using the application object's own wiring. setUp starts the server, wipes stored auth, local
 * history, favourites and search history, and only then points the repository at the server's URL;
 * tearDown stops the process. Each test runs its suspend calls in runBlocking, and the helpers
 * unwrap Results with getOrThrow, so any failed call fails the test. Signed-in tests usually clear
 * the local copies before reading back, so what they see must have come from the server.
 */
package com.dorrerix.tv.data

import androidx.test.core.app.ApplicationProvider
import com.dorrerix.mobile.BuildConfig
import com.dorrerix.mobile.DorrerixMobileApp
import com.dorrerix.testing.StubServer
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.NetworkClient
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.local.AppPreferences
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.update.AppUpdater
import com.dorrerix.tv.update.DownloadProgress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.HttpException

/**
 * The data layer as DorrerixMobileApp joins it, against the API stand-in (stubs/server.py); the
 * stand-in's ids, titles and account come from stubs/data.json.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DataLayerTest {
    /**
     * Started anew in setUp, so each test sees the server's data file with no tokens, favourites
     * or history on the server side.
     */
    private lateinit var stub: StubServer
    private lateinit var app: DorrerixMobileApp
    /**
     * Getters, not stored values: they read from whichever app setUp assigned, and touching them
     * before setUp throws because app is lateinit.
     */
    private val repo: DorrerixRepository get() = app.repository
    private val prefs: AppPreferences get() = app.preferences

    @Before
    fun setUp() = runBlocking {
        stub = StubServer.start()
        app = ApplicationProvider.getApplicationContext()
        // Wiping preferences before any call means no token or local entry left from an earlier
        // test can make a signed-out check pass or fail.
        prefs.clearAuth()
        prefs.clearLocalHistory()
        prefs.clearLocalFavorites()
        prefs.clearSearchHistory()
        // Set last, after the wipe, so every later repository call goes to this test's port; the
        // address is also stored in preferences.
        repo.setServerUrl(stub.url)
    }

    /**
     * Ends the server process and waits for it, forcing it down if it lingers past five seconds.
     */
    @After
    fun tearDown() = stub.close()

    /**
     * On success, preferences hold a non-blank token, and the calls that follow count as signed
     * in.
     */
    private suspend fun signIn(): MemberProfile = repo.loginWithPassword(EMAIL, PASSWORD).getOrThrow()

    /**
     * Null douban id and title make this a lookup by id alone; only the film card is kept.
     */
    private suspend fun film(id: Long): FilmCard = repo.getFilmDetail(id, null, null).getOrThrow().film

    /**
     * The total is fixed at 3600 seconds, so the seconds given set the progress share, and the
     * source string fills two arguments at once.
     */
    private suspend fun watch(film: FilmCard, vodId: String, source: String, episode: Int, seconds: Double) =
        repo.recordProgress(film.id, vodId, source, source, film.title, film.poster, episode, "", "", seconds, 3600.0)

    @Test
    fun homeShowsLocalHistoryUntilTheServerHasOne() = runBlocking {
        // Recorded while signed out, so only local history holds it, and the signed-out home reads
        // it from there.
        watch(film(13), "7013", "river", 2, 90.0)
        val signedOut = repo.getHome().getOrThrow()
        assertTrue(signedOut.hero.isNotEmpty() && signedOut.shelves.isNotEmpty())
        assertEquals(listOf("山海长歌"), signedOut.continueWatching.map { it.title })

        // Film 13 was watched before sign-in, yet the server's list below holds it after local
        // history is cleared, so sign-in sends local history to the server.
        signIn()
        watch(film(1), "5001", "sky", 0, 600.0)
        prefs.clearLocalHistory()
        val signedIn = repo.getHome().getOrThrow()
        // The server's list replaces the local one and is stored for offline use.
        assertEquals(listOf("长河落日", "山海长歌"), signedIn.continueWatching.map { it.title })
        // getHome writes the server's list back into local history.
        assertEquals(signedIn.continueWatching, prefs.getLocalHistory())
    }

    @Test
    fun filmsAndSearchArePagedByTheServer() = runBlocking {
        // 14 films at limit 5 give pages of 5, 5 and 4, so totalPages is 3; the empty intersection
        // shows the pages don't overlap.
        val first = repo.getFilms(channel = "movie", page = 1, limit = 5).getOrThrow()
        val second = repo.getFilms(channel = "movie", page = 2, limit = 5).getOrThrow()
        assertEquals(14L, second.total)
        assertEquals(2, second.page)
        assertEquals(3, second.totalPages)
        assertEquals(5, second.items.size)
        assertTrue(first.items.map { it.id }.intersect(second.items.map { it.id }.toSet()).isEmpty())

        // The three hits all fit on the default first page, which is why page 2 comes back empty
        // instead of failing.
        val search = repo.searchFilms("海").getOrThrow()
        assertEquals(3L, search.total)
        assertTrue(repo.searchFilms("海", page = 2).getOrThrow().items.isEmpty())
    }

    @Test
    fun filmDetailMergesFavouriteAndNewerHistory() = runBlocking {
        // Arguments are id, douban id and title; a lookup by id alone, before anything is
        // favourited or watched.
        val byId = repo.getFilmDetail(2, null, null).getOrThrow()
        assertFalse(byId.isFavorited)
        assertNull(byId.watchHistory)
        assertTrue(byId.related.isNotEmpty())

        // Signed out: the local favourite and history count.
        repo.toggleFavorite(byId.film)
        watch(byId.film, "5002", "sky", 0, 600.0)
        // Id 0 with the douban id finds the same film, and while signed out the local favourite
        // and the 600-second entry apply.
        val byDoubanId = repo.getFilmDetail(0, byId.film.doubanId, null).getOrThrow()
        assertEquals(2L, byDoubanId.film.id)
        assertTrue(byDoubanId.isFavorited)
        assertEquals(600.0, byDoubanId.watchHistory!!.progress, 0.0)
        // With id 0 and a blank douban id, the title alone finds the film.
        assertEquals(2L, repo.getFilmDetail(0, "", "雾港迷踪").getOrThrow().film.id)

        // Signed in: the server's favourite state, and the local entry only when strictly newer.
        signIn()
        // With local favourites gone, isFavorited below can only come from the server, where
        // sign-in sent the earlier toggle.
        prefs.clearLocalFavorites()
        // single() holds because the watch above is the only local history entry.
        val local = prefs.getLocalHistory().single()
        // Local entry 60_000 newer than the server's: its 900 replaces the server's 600.
        prefs.upsertLocalHistory(local.copy(progress = 900.0, timestamp = local.timestamp + 60_000))
        val merged = repo.getFilmDetail(2, null, null).getOrThrow()
        assertTrue(merged.isFavorited)
        assertEquals(900.0, merged.watchHistory!!.progress, 0.0)
        // Now 60_000 older: the server's 600 is kept, so a local entry wins only when strictly
        // newer.
        prefs.upsertLocalHistory(local.copy(progress = 300.0, timestamp = local.timestamp - 60_000))
        assertEquals(600.0, repo.getFilmDetail(2, null, null).getOrThrow().watchHistory!!.progress, 0.0)
    }

    @Test
    fun appVersionResolvesItsApkPathAndInstallsThroughTheFileProvider() = runBlocking {
        val info = repo.getAppVersion("mobile").getOrThrow()
        // The APK path comes back resolved against the stored server address.
        assertEquals("${prefs.getServerUrl()}/downloads/dorrerix-1.1.0.apk", info.apkUrl)
        assertTrue(AppUpdater.isUpdateAvailable(BuildConfig.VERSION_CODE, info, "mobile"))
        assertFalse(AppUpdater.isForceUpdateRequired(BuildConfig.VERSION_CODE, info))
        // Raising minVersionCode to 3 turns the same info into a forced update for this build.
        assertTrue(AppUpdater.isForceUpdateRequired(BuildConfig.VERSION_CODE, info.copy(minVersionCode = 3)))

        val seen = mutableListOf<DownloadProgress>()
        // Downloads through the media client; the callback gathers each progress report, and the
        // last must reach 100 with the file exactly fileSize bytes long.
        val file = AppUpdater.downloadApk(app, app.networkClient.mediaOkHttpClient, info) { seen += it }.getOrThrow()
        assertEquals(info.fileSize, file.length())
        assertEquals(100, seen.last().percent)
        assertTrue(AppUpdater.launchApkInstaller(app, file))
        // Robolectric records the started activity; its data is a content URI under the
        // fileprovider authority's updates path, not a file path.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("content://com.dorrerix.mobile.fileprovider/updates/${file.name}", intent.data.toString())

        val missing = info.copy(apkUrl = "${stub.url}/downloads/none.apk")
        // A path the server lacks gives a failed Result rather than a thrown exception.
        assertTrue(AppUpdater.downloadApk(app, app.networkClient.mediaOkHttpClient, missing) {}.isFailure)
    }

    @Test
    fun passwordSignInSendsLocalDataToTheCloud() = runBlocking {
        // Film 3 is favourited and watched while signed out, so both exist only locally at first.
        repo.toggleFavorite(film(3))
        watch(film(3), "5003", "sky", 0, 120.0)

        // A wrong password yields a failure carrying the server's message, and no token is stored.
        assertEquals("邮箱或密码错误", repo.loginWithPassword(EMAIL, "wrong").exceptionOrNull()?.message)
        assertEquals("", prefs.getAuthToken())

        assertEquals(EMAIL, signIn().email)
        assertTrue(prefs.getAuthToken().isNotBlank())
        // Local copies are cleared, so the favourite and history read back prove sign-in uploaded
        // them.
        prefs.clearLocalFavorites()
        prefs.clearLocalHistory()
        assertEquals(listOf(3L), repo.getFavorites().map { it.contentId })
        assertEquals(listOf("星海拾光"), repo.getHistory().map { it.title })
    }

    @Test
    fun passwordSignInWithABlankTokenFails() = runBlocking {
        // The stand-in always issues a token, so a server that answers without one is mocked.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"code":200,"msg":"","data":{"token":"","member":{"email":"$EMAIL"}}}"""))
            // Points the repository at the mock, which has one queued answer: success with an
            // empty token.
            repo.setServerUrl(server.url("/").toString())
            // A blank token counts as failure with its own message, and nothing is stored.
            assertEquals("登录失败，请检查邮箱和密码", repo.loginWithPassword(EMAIL, PASSWORD).exceptionOrNull()?.message)
            assertEquals("", prefs.getAuthToken())
        }
    }

    @Test
    fun qrSignInIsConfirmedOrExpiresAndTheMemberRefreshes() = runBlocking {
        // Signed out, refreshMember succeeds with null rather than failing.
        assertNull(repo.refreshMember().getOrThrow())
        val qr = repo.createLoginQr().getOrThrow()
        assertEquals("pending", repo.pollLoginQr(qr.code).getOrThrow().status)
        // Confirming as the phone turns the next poll from pending to confirmed, and that poll
        // stores the returned token.
        stub.confirmQr(qr.code)
        val confirmed = repo.pollLoginQr(qr.code).getOrThrow()
        assertEquals("confirmed", confirmed.status)
        assertEquals(confirmed.token, prefs.getAuthToken())
        assertEquals(EMAIL, repo.refreshMember().getOrThrow()!!.email)

        val late = repo.createLoginQr().getOrThrow()
        // Forcing expiry makes the very next poll report expired without waiting out the
        // 300-second lifetime.
        stub.expireQr(late.code)
        assertEquals("expired", repo.pollLoginQr(late.code).getOrThrow().status)

        // Logging out clears the token, so refreshMember returns to null.
        repo.logout()
        assertEquals("", prefs.getAuthToken())
        assertNull(repo.refreshMember().getOrThrow())
    }

    @Test
    fun qrSearchPairingDeliversThePhonesQuery() = runBlocking {
        val qr = repo.createSearchQr().getOrThrow()
        // wait = 0 makes the poll answer at once; the later default poll returns the phone's
        // search command.
        assertEquals("pending", repo.pollSearchQr(qr.code, wait = 0).getOrThrow().status)
        stub.confirmQr(qr.code, query = "长河")
        val command = repo.pollSearchQr(qr.code).getOrThrow()
        assertEquals("search", command.action)
        assertEquals("长河", command.query)
        // Polling past the command's sequence gets nothing new.
        assertEquals(0L, repo.pollSearchQr(qr.code, since = command.seq, wait = 0).getOrThrow().cmdSeq)
    }

    @Test
    fun favouritesSignedOutStayLocal() = runBlocking {
        val a = film(4)
        val b = film(5)
        // toggleFavorite returns the new state: true when added, false when removed, so film 4
        // ends unfavourited.
        assertTrue(repo.toggleFavorite(a))
        assertTrue(repo.toggleFavorite(b))
        assertFalse(repo.toggleFavorite(a))
        assertEquals(listOf(5L), repo.getFavorites().map { it.contentId })
        assertFalse(repo.getFilmDetail(4, null, null).getOrThrow().isFavorited)

        // Deleting the one item and clearFavorites with no list both work on local favourites
        // while signed out.
        repo.deleteFavoriteItem(repo.getFavorites().single())
        assertTrue(repo.getFavorites().isEmpty())
        repo.toggleFavorite(a)
        repo.clearFavorites()
        assertTrue(repo.getFavorites().isEmpty())
    }

    @Test
    fun favouritesSignedInFollowTheServer() = runBlocking {
        signIn()
        val a = film(4)
        // Signed in, toggles also land in local favourites, which is why film 4's entry can be
        // taken from preferences below.
        assertTrue(repo.toggleFavorite(a))
        assertTrue(repo.toggleFavorite(film(5)))
        assertTrue(repo.toggleFavorite(film(6)))
        // A local entry has no server id, so the server's row is found by the film.
        repo.deleteFavoriteItem(prefs.getLocalFavorites().first { it.contentId == 4L })
        // Cleared so getFavorites reflects the server only, where film 4 is already gone.
        prefs.clearLocalFavorites()
        val server = repo.getFavorites()
        assertEquals(setOf(5L, 6L), server.map { it.contentId }.toSet())

        repo.deleteFavoriteItem(server.first { it.contentId == 5L })
        assertEquals(listOf(6L), repo.getFavorites().map { it.contentId })
        // Given the server's list, clearFavorites empties both the server and local favourites.
        repo.clearFavorites(repo.getFavorites())
        assertTrue(prefs.getLocalFavorites().isEmpty())
        assertTrue(repo.getFavorites().isEmpty())
    }

    @Test
    fun historyIsRecordedDeletedAndClearedLocallyAndOnTheServer() = runBlocking {
        watch(film(7), "5007", "sky", 0, 90.0)
        val local = repo.getHistory().single()
        // 90 of 3600 seconds is 2.5%, reported as 3 percent; the 3510 seconds left are reported as
        // 59 minutes.
        assertEquals(3, local.percent)
        assertEquals(59, local.remainingMinutes)
        repo.deleteHistoryItem(local)
        assertTrue(repo.getHistory().isEmpty())

        signIn()
        watch(film(7), "5007", "sky", 0, 90.0)
        watch(film(8), "5008", "sky", 0, 30.0)
        watch(film(9), "5009", "sky", 0, 60.0)
        // Cleared so getHistory reads the server, whose rows all carry server ids above 0.
        prefs.clearLocalHistory()
        val server = repo.getHistory()
        assertEquals(listOf("极地救援", "无声告白", "老街茶馆"), server.map { it.title })
        assertTrue(server.all { it.serverId > 0 })

        // An entry without its server id is deleted on the server by the film it names.
        repo.deleteHistoryItem(server.first().copy(serverId = 0))
        // Cleared again so the reread shows the server dropped the first entry.
        prefs.clearLocalHistory()
        assertEquals(listOf("无声告白", "老街茶馆"), repo.getHistory().map { it.title })
        repo.clearHistory()
        assertTrue(repo.getHistory().isEmpty())
    }

    @Test
    fun vodSearchFallsBackToTheLegacyList() = runBlocking {
        assertEquals(listOf(5001L, 5101L), repo.searchVodBySource("sky", "长河落日").getOrThrow().map { it.id })
        // cloud answers only through the legacy drama list.
        assertEquals(listOf(3004L), repo.searchVodBySource("cloud", "午夜列车").getOrThrow().map { it.id })
        // A source key the server lacks gives a failure with the server's message.
        assertEquals("线路不可用", repo.searchVodBySource("none", "午夜列车").exceptionOrNull()?.message)
        // A blank keyword gives an empty success without a failure.
        assertTrue(repo.searchVodBySource("sky", " ").getOrThrow().isEmpty())
    }

    @Test
    fun bestPlayableSourceTriesHistoryThenMatchesThenTitleSearch() = runBlocking {
        val sources = repo.getVodSources().getOrThrow()
        // 1: the watched source, at the saved episode and position.
        watch(film(13), "7013", "river", 4, 83.4)
        val watched = repo.getFilmDetail(13, null, null).getOrThrow()
        // The third argument lists known matches and the fourth holds per-source results; both
        // start empty.
        val fromHistory = repo.resolveBestPlayableSource(watched, sources, emptyList(), emptyMap())!!
        assertEquals("river", fromHistory.match.sourceKey)
        assertEquals(4, fromHistory.episodeIndex)
        assertEquals(83_400L, fromHistory.startPositionMs)

        // 2: the server's matches, when no history applies.
        val plain = repo.getFilmDetail(1, null, null).getOrThrow()
        // Film 1 has no history, so the server's first match is taken without searching, leaving
        // vodItem null.
        val fromMatch = repo.resolveBestPlayableSource(plain, sources, emptyList(), emptyMap())!!
        assertEquals("sky" to 5001L, fromMatch.match.sourceKey to fromMatch.match.vodId)
        assertNull(fromMatch.vodItem)
        assertTrue(fromMatch.allMatches.size >= 3)

        // 3: a title search per source, when every known match fails.
        val dead = VodMatchResult(sourceKey = "sky", vodId = 99_999, vodName = "无此片")
        // The only known match names vodId 99_999 and fails, so a title search per source finds
        // 5001 on sky and records sky's result in updatedSourceResults.
        val fromSearch = repo.resolveBestPlayableSource(plain, sources, listOf(dead), emptyMap())!!
        assertEquals(5001L, fromSearch.vodItem!!.id)
        assertEquals("sky", fromSearch.match.sourceKey)
        assertTrue("sky" in fromSearch.updatedSourceResults)
        assertTrue(fromSearch.episodes.isNotEmpty())

        val unknown = plain.copy(film = plain.film.copy(id = 0, doubanId = "", title = "不存在的片"))
        // No id, no douban id and an unmatched title leave nothing to play, giving null.
        assertNull(repo.resolveBestPlayableSource(unknown, sources, emptyList(), emptyMap()))
    }

    @Test
    fun serverAddressChangeReloadsFromTheNewServer() = runBlocking {
        val base = prefs.getServerUrl()
        // Surrounding spaces and the trailing slash are dropped before storing.
        repo.setServerUrl(" $base/tv/ ")
        assertEquals("$base/tv", prefs.getServerUrl())
        // The path stays part of every call's URL.
        val error = repo.getHome().exceptionOrNull() as HttpException
        assertEquals("/tv/api/tv/home", error.response()!!.raw().request.url.encodedPath)

        repo.setServerUrl(base.removePrefix("http://"))
        assertEquals(base, prefs.getServerUrl())
        assertTrue(repo.getHome().isSuccess)
        // The next start reads the stored address.
        assertTrue(DorrerixRepository(NetworkClient(prefs), prefs).getHome().isSuccess)
    }

    @Test
    fun localHistoryKeepsTheNewest30AndOneEntryPerFilm() = runBlocking {
        // Ids 1 to 35 with timestamps 0 to 34; the cap keeps 30, from 片34 down to 片5.
        repeat(35) { i ->
            prefs.upsertLocalHistory(WatchHistoryItem(contentId = i + 1L, title = "片$i", cover = "c$i", timestamp = i.toLong()))
        }
        val kept = prefs.getLocalHistory()
        assertEquals(30, kept.size)
        assertEquals("片34", kept.first().title)
        assertEquals("片5", kept.last().title)

        // The same film again, known only by title, keeps its content id and cover and moves up.
        prefs.upsertLocalHistory(WatchHistoryItem(title = " 片10 ", timestamp = 1))
        val again = prefs.getLocalHistory()
        assertEquals(30, again.size)
        assertEquals(11L to "c10", again.first().contentId to again.first().cover)

        val rows = listOf(
            WatchHistoryItem(vodId = "9", sourceKey = "", timestamp = 1),
            WatchHistoryItem(vodId = "9", sourceKey = "default", timestamp = 2),
            WatchHistoryItem(vodId = "9", sourceKey = "sky", timestamp = 3),
        )
        // A blank key and default count as the same source, keeping the newer (2), while sky stays
        // separate.
        assertEquals(listOf(3L, 2L), AppPreferences.dedupeWatchHistory(rows).map { it.timestamp })
    }

    @Test
    fun localFavouriteToggleMatchesByIdOrDoubanIdAndKeeps100() = runBlocking {
        assertTrue(prefs.toggleLocalFavorite(FavoriteItem(contentId = 1, doubanId = "d1", title = "甲")))
        // Matching works by douban id when the content id is 0, so the toggle without an id
        // removes the entry.
        assertTrue(prefs.isLocalFavorited(0, "d1"))
        assertFalse(prefs.toggleLocalFavorite(FavoriteItem(doubanId = "d1", title = "甲")))
        assertFalse(prefs.isLocalFavorited(1, ""))

        // 101 distinct ids: the cap keeps 100 with the newest first, dropping id 1.
        repeat(101) { i -> prefs.toggleLocalFavorite(FavoriteItem(contentId = i + 1L, title = "片$i")) }
        val kept = prefs.getLocalFavorites()
        assertEquals(100, kept.size)
        assertEquals(101L, kept.first().contentId)
        assertFalse(prefs.isLocalFavorited(1, ""))
    }

    @Test
    fun searchHistoryIsNewestFirstWithoutCaseDuplicatesAndKeeps12() = runBlocking {
        prefs.addSearchHistory("Alpha")
        prefs.addSearchHistory("beta")
        // Trimmed, case-insensitive duplicates replace the older spelling at the front; a blank
        // entry is ignored.
        prefs.addSearchHistory(" ALPHA ")
        prefs.addSearchHistory("  ")
        assertEquals(listOf("ALPHA", "beta"), prefs.getSearchHistory())
        // Twelve more make 14, cut to 12 with 词11 newest.
        repeat(12) { prefs.addSearchHistory("词$it") }
        assertEquals(12, prefs.getSearchHistory().size)
        assertEquals("词11", prefs.getSearchHistory().first())
        prefs.clearSearchHistory()
        assertTrue(prefs.getSearchHistory().isEmpty())
    }

    private companion object {
        /**
         * Must match the account in the stub server's data file, or signIn fails.
         */
        const val EMAIL = "demo@dorrerix.test"
        const val PASSWORD = "dorrerix123"
    }
}
