package com.dorrerix.mobile.ui.screens.search

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import com.dorrerix.mobile.DorrerixMobileApp
import com.dorrerix.mobile.ui.screens.vod.MobileVodSearchScreen
import com.dorrerix.testing.StubServer
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 搜索 (job 4) through the search view model and screens as the app builds them, against the API
 * stand-in (stubs/server.py) on stubs/data.json plus what these tests need (see [Stand]): 25
 * films called 连环案 N over two pages whose boundary repeats two of them, and a fifth VOD source,
 * 失联资源, that neither search route can reach.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MobileSearchTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var app: DorrerixMobileApp
    private val repo: DorrerixRepository get() = app.repository

    @Before
    fun setUp() = runBlocking {
        IdlingPolicies.setMasterPolicyTimeout(10, TimeUnit.SECONDS)
        app = ApplicationProvider.getApplicationContext()
        app.preferences.clearSearchHistory()
        repo.setServerUrl(Stand.url)
    }

    /**
     * The preferences' DataStore outlives each test's Application and runs an edit's change in
     * the caller's context: the main looper, for the view model's history writes. An edit left
     * waiting for this test's looper would stall every later edit, so the queue is drained here.
     */
    @After
    fun drainPreferences() {
        val drained = CoroutineScope(Dispatchers.IO).launch { app.preferences.clearSearchHistory() }
        waitFor { drained.isCompleted }
    }

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(10_000) {
        // The rule's wait doesn't run the main looper, where the view model's work resumes.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = waitFor {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** The search screen on [vm], wired as the search route wires it. */
    private fun showSearch(
        vm: MobileSearchViewModel,
        onOpenDetail: (FilmCard) -> Unit = {},
        onOpenVodItem: (VodSourceInfo, VodDramaItem) -> Unit = { _, _ -> },
    ) = composeRule.setContent {
        val state by vm.uiState.collectAsState()
        MobileSearchScreen(
            state = state,
            onInputChange = vm::updateInput,
            onSubmit = vm::submit,
            onSelectTab = vm::selectTab,
            onClearHistory = vm::clearHistory,
            onLoadMore = vm::loadMore,
            onOpenDetail = onOpenDetail,
            onOpenVodItem = onOpenVodItem,
        )
    }

    private fun search(text: String) {
        composeRule.onNode(hasSetTextAction()).performTextInput(text)
        composeRule.onNodeWithText("搜索").performClick()
    }

    @Test
    fun siteSearchShowsMatchesPagesOnScrollDroppingRepeatsAndOpensAFilm() {
        val vm = MobileSearchViewModel(repo)
        var opened: FilmCard? = null
        showSearch(vm, onOpenDetail = { opened = it })
        search("连环案")
        waitForText("连环案 1")
        composeRule.onNodeWithText("站内搜索 (27)").assertExists()
        assertEquals(20, vm.uiState.value.results.size)

        // Near the grid's end the next page loads; its first two films repeat page 1's last two
        // (one known by id, one only by douban id and title), and are dropped.
        composeRule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        waitFor { vm.uiState.value.page == 2 && !vm.uiState.value.loadingMore }
        val titles = vm.uiState.value.results.map { it.title }
        assertEquals((1..25).map { "连环案 $it" }, titles)
        composeRule.onNode(hasScrollToIndexAction()).performScrollToIndex(24)
        composeRule.onNodeWithText("连环案 25").performClick()
        assertEquals(925L, opened?.id)
    }

    @Test
    fun historyKeepsNewestFirstSearchesAgainOnATapAndClears() {
        val vm = MobileSearchViewModel(repo)
        showSearch(vm)
        search("长河")
        waitForText("长河落日")
        composeRule.onNodeWithContentDescription("清空").performClick()
        search("雾港")
        waitForText("雾港迷踪")
        composeRule.onNodeWithContentDescription("清空").performClick()
        waitForText("最近搜索")
        // History is written beside the search, so it may land after the results.
        waitFor { vm.uiState.value.searchHistory == listOf("雾港", "长河") }

        composeRule.onNodeWithText("长河").performClick()
        waitForText("长河落日")
        assertEquals("长河", vm.uiState.value.query)
        waitFor { vm.uiState.value.searchHistory == listOf("长河", "雾港") }

        // Twelve at most, and a word differing only in case replaces the older one.
        val added = CoroutineScope(Dispatchers.IO).launch {
            (1..11).forEach { app.preferences.addSearchHistory("k$it") }
            app.preferences.addSearchHistory("K1")
        }
        waitFor { added.isCompleted && vm.uiState.value.searchHistory.firstOrNull() == "K1" }
        assertEquals(listOf("K1") + (11 downTo 2).map { "k$it" } + "长河", vm.uiState.value.searchHistory)

        composeRule.onNodeWithContentDescription("清空").performClick()
        composeRule.onNodeWithContentDescription("清空历史").performClick()
        waitForText("支持站内片库与全部外部资源站聚合检索")
        assertTrue(vm.uiState.value.searchHistory.isEmpty())
    }

    @Test
    fun allResourcesSearchesEverySourceGroupingResultsWhenOneFails() {
        val vm = MobileSearchViewModel(repo)
        var opened: Pair<VodSourceInfo, VodDramaItem>? = null
        showSearch(vm, onOpenVodItem = { source, item -> opened = source to item })
        search("雾港")
        waitForText("雾港迷踪")
        composeRule.onNodeWithText("全部资源").performClick()
        waitFor { vm.uiState.value.run { allResourcesTotalSources == 5 && !allResourcesLoading } }

        val state = vm.uiState.value
        assertEquals(5, state.allResourcesCompleted)
        // 云帆资源 answers only the old search, which the app falls back to.
        val found = state.sourceGroups.associate { it.source.name to it.items.map { item -> item.name } }
        assertEquals(
            mapOf(
                "天际资源" to listOf("雾港迷踪"),
                "清河资源" to emptyList(),
                "云帆资源" to listOf("雾港迷踪"),
                "月影资源" to emptyList(),
                "失联资源" to emptyList(),
            ),
            found,
        )
        assertEquals("线路不可用", state.sourceGroups.single { it.source.name == "失联资源" }.error)
        assertEquals(listOf(null, null, null, null), state.sourceGroups.take(4).map { it.error })

        // Only sources with results get a row.
        composeRule.onNodeWithText("全部资源 (2)").assertExists()
        composeRule.onNodeWithText("天际资源").assertExists()
        composeRule.onNodeWithText("云帆资源").assertExists()
        composeRule.onNodeWithText("失联资源").assertDoesNotExist()
        composeRule.onAllNodesWithText("雾港迷踪")[1].performClick()
        assertEquals("cloud", opened?.first?.key)
        assertEquals("雾港迷踪", opened?.second?.name)
    }

    @Test
    fun aNewerAllResourcesQueryOvertakesAnOlderOne() {
        val vm = MobileSearchViewModel(repo)
        vm.selectTab(MobileSearchTab.ALL_RESOURCES)
        vm.submit("雾港")
        waitFor { vm.uiState.value.run { allResourcesTotalSources == 5 && !allResourcesLoading } }

        // With the sources known, 长河 is asked and at once overtaken by 午夜: once 午夜's run has
        // set up its groups, every state holds its results only, however 长河's answers interleave
        // with 午夜's. (Until then the screen still shows what it had.)
        val leaked = mutableListOf<String>()
        var started = false
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            vm.uiState.collect { state ->
                if (state.query == "午夜" && state.sourceGroups.isNotEmpty() && state.sourceGroups.all { it.loading }) {
                    started = true
                }
                if (started) {
                    leaked += state.sourceGroups.flatMap { it.items }.map { it.name }.filter { "午夜" !in it }
                }
            }
        }
        composeRule.runOnIdle {
            vm.submit("长河")
            vm.submit("午夜")
        }
        waitFor { vm.uiState.value.run { allResourcesCompleted == 5 && !allResourcesLoading } }
        // Let the older query's stragglers land too.
        Thread.sleep(300)
        composeRule.waitForIdle()
        watch.cancel()
        assertTrue(started)
        assertEquals(emptyList<String>(), leaked)
        assertEquals(
            listOf("午夜列车", "午夜列车"),
            vm.uiState.value.sourceGroups.flatMap { it.items }.map { it.name },
        )
        assertEquals(5, vm.uiState.value.allResourcesCompleted)
    }

    @Test
    fun vodSearchRouteSearchesAllSourcesForItsKeywordAndOpensAResult() {
        var opened: Pair<VodSourceInfo, VodDramaItem>? = null
        composeRule.setContent {
            MobileVodSearchScreen(
                repository = repo,
                keyword = "长河",
                onBack = {},
                onOpenDetail = { source, item -> opened = source to item },
            )
        }
        waitForText("月影资源")
        waitFor { composeRule.onAllNodesWithText("长河落日").fetchSemanticsNodes().size == 3 }
        composeRule.onNodeWithText("全部资源 (4)").assertExists()
        composeRule.onNodeWithText("天际资源").assertExists()
        composeRule.onNodeWithText("清河资源").assertExists()
        composeRule.onAllNodesWithText("长河落日")[2].performClick()
        assertEquals("moon", opened?.first?.key)
        assertEquals(9001L, opened?.second?.id)
        // The route's keyword is searched without being written to the history.
        assertTrue(runBlocking { app.preferences.getSearchHistory() }.isEmpty())
    }

    /**
     * The stand-in on stubs/data.json with this class's additions. 失联资源 is offline: its search
     * fails and the old source list leaves it out, so the app has no line to fall back to and
     * reports 线路不可用.
     */
    private object Stand {
        private lateinit var stub: StubServer
        val url get() = stub.url

        fun start() {
            val data = Json.parseToJsonElement(File("stubs/data.json").readText()).jsonObject
            val model = data.getValue("films").jsonArray.first().jsonObject
            fun film(n: Int, id: Int = 900 + n) = JsonObject(
                model + mapOf(
                    "id" to JsonPrimitive(id),
                    "douban_id" to JsonPrimitive("99$n"),
                    "title" to JsonPrimitive("连环案 $n"),
                    "poster" to JsonPrimitive("/posters/9$n.png"),
                ),
            )
            // Page 1 ends with 连环案 19 and 20 and page 2 starts with them again.
            val series = (1..18).map { film(it) } + List(2) { listOf(film(19), film(20, id = 0)) }.flatten() +
                (21..25).map { film(it) }
            val gone = JsonObject(
                mapOf(
                    "key" to JsonPrimitive("gone"),
                    "name" to JsonPrimitive("失联资源"),
                    "priority" to JsonPrimitive(20),
                    "sort_order" to JsonPrimitive(5),
                    "type" to JsonPrimitive("vod"),
                    "offline" to JsonPrimitive(true),
                    "items" to JsonArray(emptyList()),
                ),
            )
            val file = File.createTempFile("search-stand", ".json").apply { deleteOnExit() }
            file.writeText(
                JsonObject(
                    data + mapOf(
                        "films" to JsonArray(data.getValue("films").jsonArray + series),
                        "sources" to JsonArray(data.getValue("sources").jsonArray + gone),
                    ),
                ).toString(),
            )
            stub = StubServer.start(data = file)
        }

        fun stop() = stub.stop()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStand() = Stand.start()

        @JvmStatic
        @AfterClass
        fun stopStand() = Stand.stop()
    }
}
