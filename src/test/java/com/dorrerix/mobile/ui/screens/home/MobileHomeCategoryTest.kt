/*
 * Drives the home screen and the film library (片库) through their view models against a local stub
 * server, checking what the screens show, which callbacks fire, and how state moves on reload,
 * filtering and paging. Each test starts a fresh stub, clears sign-in and local history, and
 * points the shared repository at the stub's URL. Screens sit in the compose rule's activity, and
 * their state is polled through awaitState; tests without a screen drive the view models with
 * pumpMainLooperUntil instead. The paging test swaps in a small HttpServer that returns
 * overlapping and failing pages on cue.
 */
package com.dorrerix.mobile.ui.screens.home

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import com.dorrerix.mobile.DorrerixMobileApp
import com.dorrerix.mobile.ui.screens.category.MobileCategoryScreen
import com.dorrerix.mobile.ui.screens.category.MobileCategoryViewModel
import com.dorrerix.testing.StubServer
import com.dorrerix.testing.pumpMainLooperUntil
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * 首页 and 片库 (jobs 2 and 3) through their view models and screens as the app builds them,
 * against the API stand-in (stubs/server.py with stubs/data.json: hero 山海长歌 first; 电影 holds
 * 14 films, 剧集 8, the whole catalogue 30; the 片库 asks for pages of 21).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MobileHomeCategoryTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Tests that close the server start a new instance and store it here, so tearDown closes
     * whichever instance is current.
     */
    private lateinit var stub: StubServer
    private lateinit var app: DorrerixMobileApp
    /**
     * Read through app on each use, so it is always the app's own repository, the one whose server
     * URL setUp sets.
     */
    private val repo: DorrerixRepository get() = app.repository

    @Before
    fun setUp() = runBlocking {
        // Espresso's master idling timeout is set to 10 s, the same span that awaitState waits.
        IdlingPolicies.setMasterPolicyTimeout(10, TimeUnit.SECONDS)
        stub = StubServer.start()
        app = ApplicationProvider.getApplicationContext()
        // Clearing sign-in and local history first keeps one test's login or recorded progress out
        // of another test's continue-watching row.
        app.preferences.clearAuth()
        app.preferences.clearLocalHistory()
        repo.setServerUrl(stub.url)
    }

    @After
    fun tearDown() = stub.close()

    /**
     * Passes once at least one semantics node carries exactly this text, and fails after the same
     * 10 s limit as awaitState.
     */
    private fun waitForText(text: String) = awaitState {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** The main looper runs only when the rule idles, so each check of a view model's state does. */
    private fun awaitState(condition: () -> Boolean) = composeRule.waitUntil(10_000) {
        composeRule.waitForIdle()
        condition()
    }

    /**
     * By default a pull-to-refresh reloads with isRefresh and the other callbacks do nothing, so a
     * test overrides only the callbacks it checks.
     */
    private fun showHome(
        vm: MobileHomeViewModel,
        onRefresh: () -> Unit = { vm.load(isRefresh = true) },
        onOpenSearch: () -> Unit = {},
        onSelectChannel: (TvChannel) -> Unit = {},
        onOpenDetail: (FilmCard) -> Unit = {},
        onResumeHistory: (WatchHistoryItem) -> Unit = {},
    ) = composeRule.setContent {
        // Collecting the view model's flow makes the screen recompose on each new state.
        val state by vm.uiState.collectAsState()
        MobileHomeScreen(state, onRefresh, onOpenSearch, onSelectChannel, onOpenDetail, onResumeHistory)
    }

    @Test
    fun homeShowsHeroChannelsContinueWatchingAndShelvesAndPullingDownReloads() {
        // Signed-out progress on film 13 from source river: episode index 2 labelled 第3集, at 90 of
        // 3600 seconds. Continue watching shows it as 第3集, and resuming it returns this entry.
        runBlocking { repo.recordProgress(13, "7013", "river", "河流", "山海长歌", "", 2, "第3集", "", 90.0, 3600.0) }
        // No load call follows, so constructing the view model is what starts the first load.
        val vm = MobileHomeViewModel(repo)
        var refreshes = 0
        var searched = false
        var channel: TvChannel? = null
        var opened: FilmCard? = null
        var resumed: WatchHistoryItem? = null
        showHome(
            vm,
            onRefresh = { refreshes++; vm.load(isRefresh = true) },
            onOpenSearch = { searched = true },
            onSelectChannel = { channel = it },
            onOpenDetail = { opened = it },
            onResumeHistory = { resumed = it },
        )
        // 立即观看 is the hero's button, so its appearance means the home data has arrived.
        waitForText("立即观看")
        listOf("正在直播", "电影", "剧集", "继续观看", "第3集", "最新上线").forEach {
            composeRule.onAllNodesWithText(it).onFirst().assertExists()
        }

        // 剧集 is also a shelf's title further down; the chip comes first.
        composeRule.onAllNodesWithText("剧集").onFirst().performClick()
        // The chip passes its channel to onSelectChannel; 剧集's path is tv, the path the category
        // test later opens with ensureLoaded("tv").
        assertEquals("tv", channel?.path)
        composeRule.onNodeWithContentDescription("搜索").performClick()
        assertTrue(searched)
        composeRule.onNodeWithText("第3集").performClick()
        assertEquals("山海长歌", resumed?.title)
        composeRule.onAllNodesWithText("立即观看").onFirst().performClick()
        assertEquals(13L, opened?.id)

        // The first scrollable node is the page's column; a pull from its top asks for a refresh.
        composeRule.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeDown() }
        // Waiting for refreshing to clear, as well as for the count, makes sure the reload has
        // finished and has not only begun.
        awaitState { refreshes == 1 && !vm.uiState.value.refreshing }
        assertNull(vm.uiState.value.error)
        // After the refresh, continue watching still holds the entry recorded while signed out.
        assertEquals(listOf("山海长歌"), vm.uiState.value.data.continueWatching.map { it.title })
    }

    @Test
    fun homeShowsTheErrorWithRetryAndKeepsShownContentWhenAReloadFails() {
        // The stub is closed before the view model exists, so the first load fails and the screen
        // shows its retry button.
        stub.close()
        val vm = MobileHomeViewModel(repo)
        showHome(vm)
        waitForText("重新加载")
        assertNotNull(vm.uiState.value.error)

        // The server answers again (a new stand-in, set through the app's server setting).
        stub = StubServer.start()
        // The new URL is set before the retry is clicked, so the retried request goes to the new
        // port.
        runBlocking { repo.setServerUrl(stub.url) }
        composeRule.onNodeWithText("重新加载").performClick()
        waitForText("立即观看")
        composeRule.onNodeWithText("重新加载").assertDoesNotExist()

        // A plain load keeps what has loaded; a forced one that fails keeps it on screen.
        stub.close()
        composeRule.runOnIdle { vm.load() }
        // The home data has already loaded, so a plain load makes no request. Even with the server
        // down, no error is set.
        assertNull(vm.uiState.value.error)
        composeRule.runOnIdle { vm.load(force = true) }
        awaitState { vm.uiState.value.error != null }
        // The failed forced load sets an error but does not replace the hero, and no retry button
        // appears over shown content.
        composeRule.onAllNodesWithText("立即观看").onFirst().assertExists()
        composeRule.onNodeWithText("重新加载").assertDoesNotExist()
    }

    @Test
    fun loadLibraryShowsTheSignedInAccountsHistory() {
        val vm = MobileHomeViewModel(repo)
        // The first load ends with an empty row because the user is signed out and local history
        // was cleared.
        pumpMainLooperUntil { !vm.uiState.value.loading }
        assertTrue(vm.uiState.value.data.continueWatching.isEmpty())
        runBlocking {
            repo.loginWithPassword("demo@dorrerix.test", "dorrerix123").getOrThrow()
            repo.recordProgress(1, "5001", "sky", "天空", "长河落日", "", 0, "", "", 600.0, 3600.0)
            // Clearing local history leaves the account's server-side history as the only place
            // the entry can come from.
            app.preferences.clearLocalHistory()
            vm.loadLibrary()
        }
        // The state is checked right after runBlocking returns, with no pumping, so loadLibrary's
        // update has landed by then.
        assertEquals(listOf("长河落日"), vm.uiState.value.data.continueWatching.map { it.title })
    }

    @Test
    fun categoryFiltersSortsResetsAndPagesThroughTheCatalogue() {
        val vm = MobileCategoryViewModel(repo)
        // Loading starts before the screen is set. The default channel is the one with 14 films,
        // 电影.
        vm.ensureLoaded()
        composeRule.setContent {
            val state by vm.uiState.collectAsState()
            MobileCategoryScreen(
                state = state,
                onSelectChannel = vm::selectChannel,
                onSelectGenre = vm::selectGenre,
                onSelectRegion = vm::selectRegion,
                onSelectYear = vm::selectYear,
                onSelectSort = vm::selectSort,
                onResetFilters = vm::resetFilters,
                onLoadMore = vm::loadMore,
                onOpenDetail = {},
            )
        }
        waitForText("共 14 部影片")
        composeRule.onNodeWithText("剧集").performClick()
        waitForText("共 8 部影片")
        composeRule.onNodeWithText("古装").performClick()
        // Adding the 古装 genre narrows 剧集's 8 films to one, 山海长歌.
        waitForText("共 1 部影片")
        composeRule.onNodeWithText("山海长歌").assertExists()
        // The genre row comes first, so its 全部 is the first one.
        composeRule.onAllNodesWithText("全部").onFirst().performClick()
        waitForText("共 8 部影片")

        composeRule.onNodeWithText("评分").performClick()
        // 评分 sets sort to "rate", and the rates below must already be in descending order.
        awaitState { vm.uiState.value.sort == "rate" && !vm.uiState.value.loading }
        val rates = vm.uiState.value.items.map { it.rate.toDouble() }
        assertEquals(rates.sortedDescending(), rates)

        composeRule.onNodeWithText("古装").performClick()
        waitForText("共 1 部影片")
        composeRule.onNodeWithText("2023").performClick()
        // 古装 together with 2023 matches nothing, so the screen shows its empty-filter text.
        waitForText("当前筛选条件下暂无影片")
        composeRule.onNodeWithText("重置筛选").performClick()
        waitForText("共 8 部影片")
        // Reset clears all four filters to empty strings but keeps the 剧集 channel, so the total
        // returns to 8.
        assertEquals(listOf("", "", "", ""), vm.uiState.value.run { listOf(genre, region, year, sort) })

        // A blank channel is the whole catalogue: 30 films, 21 on the first page. Scrolling near
        // the grid's end brings the rest.
        composeRule.runOnIdle { vm.selectChannel("") }
        waitForText("共 30 部影片")
        assertEquals(21, vm.uiState.value.items.size)
        // The last scrollable node is the grid. Index 20 is the first page's last item, and
        // reaching it triggers loadMore for the remaining 9 films.
        composeRule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(20)
        awaitState { vm.uiState.value.items.size == 30 }
        assertFalse(vm.uiState.value.hasMore)
    }

    @Test
    fun categoryChannelChangeResetsFiltersAndAllClearsAFilter() {
        val vm = MobileCategoryViewModel(repo)
        // Before the channels load, a preferred path is the channel to open (a home chip).
        vm.ensureLoaded("tv")
        pumpMainLooperUntil { vm.uiState.value.activeChannelPath == "tv" && !vm.uiState.value.loading }
        assertEquals(8L, vm.uiState.value.total)
        // Called again after loading, a different path still switches the channel: anime, with 4
        // films.
        vm.ensureLoaded("anime")
        pumpMainLooperUntil { vm.uiState.value.activeChannelPath == "anime" && !vm.uiState.value.loading }
        assertEquals(4L, vm.uiState.value.total)

        vm.selectGenre("奇幻")
        vm.selectYear("2023")
        vm.selectSort("rate")
        // Only the state after all three filter changes is checked; together they leave one film.
        pumpMainLooperUntil { !vm.uiState.value.loading }
        assertEquals(listOf("灵剑少年"), vm.uiState.value.items.map { it.title })
        vm.selectChannel("movie")
        pumpMainLooperUntil { !vm.uiState.value.loading }
        // A channel change resets genre, region, year and sort, whatever was set before.
        assertEquals(listOf("", "", "", ""), vm.uiState.value.run { listOf(genre, region, year, sort) })
        assertEquals(14L, vm.uiState.value.total)

        vm.selectRegion("日本")
        pumpMainLooperUntil { !vm.uiState.value.loading }
        assertEquals(2L, vm.uiState.value.total)
        // Choosing 全部 stores an empty region, so the total is back to the channel's 14.
        vm.selectRegion("全部")
        pumpMainLooperUntil { !vm.uiState.value.loading }
        assertEquals("", vm.uiState.value.region)
        assertEquals(14L, vm.uiState.value.total)
    }

    /**
     * Pages that overlap (the catalogue changed between two requests) and a page that fails need a
     * server that does so on cue: a small one here answers 片库's two calls, page 2 repeating page
     * 1's last films and page 3 failing.
     */
    @Test
    fun categoryPagingAppendsWithoutDuplicatesAndAFailedPageKeepsWhatIsShown() {
        // Port 0 asks the system for any free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Builds the envelope the repository parses. total_pages is 3, so a further page always
        // looks available. Each film carries only an id and a title.
        fun page(ids: IntRange, page: Int) = """{"code": 200, "msg": "ok", "data": {"items": [""" +
            ids.joinToString { """{"id": $it, "title": "影片$it"}""" } +
            """], "total": 40, "page": $page, "total_pages": 3}}"""
        // A single channel, movie, gives ensureLoaded a channel to open.
        server.createContext("/api/tv/channels") { exchange ->
            val body = """{"code": 200, "msg": "ok", "data": {"channels": [{"id": 1, "title": "电影", "path": "movie"}]}}"""
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        // Page 1 returns ids 1 to 21 and page 2 returns 16 to 30, so ids 16 to 21 come twice. Any
        // other page gets a 500 with an empty object.
        server.createContext("/api/tv/films") { exchange ->
            val body = when {
                "page=1" in exchange.requestURI.query -> page(1..21, 1)
                "page=2" in exchange.requestURI.query -> page(16..30, 2)
                else -> null
            }
            // A length of 0 makes the body chunked, so any size can be written after the headers.
            exchange.sendResponseHeaders(if (body != null) 200 else 500, 0)
            exchange.responseBody.use { it.write((body ?: "{}").toByteArray()) }
        }
        server.start()
        try {
            // The URL is set inside try, so the server is stopped even if an assertion fails.
            runBlocking { repo.setServerUrl("http://127.0.0.1:${server.address.port}") }
            val vm = MobileCategoryViewModel(repo)
            vm.ensureLoaded()
            pumpMainLooperUntil { vm.uiState.value.items.size == 21 && !vm.uiState.value.loading }
            vm.loadMore()
            pumpMainLooperUntil { !vm.uiState.value.loadingMore }
            // The six repeated ids appear once, and the order stays 1 to 30.
            assertEquals((1L..30L).toList(), vm.uiState.value.items.map { it.id })

            vm.loadMore()
            pumpMainLooperUntil { !vm.uiState.value.loadingMore }
            assertNotNull(vm.uiState.value.error)
            assertEquals(30, vm.uiState.value.items.size)
            // After the page-3 failure the 30 shown films stay, and page stays at 2, the last page
            // that loaded.
            assertEquals(2, vm.uiState.value.page)
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0)
        }
    }
}
