package com.dorrerix.mobile.ui.screens.detail

import androidx.test.core.app.ApplicationProvider
import com.dorrerix.mobile.DorrerixMobileApp
import com.dorrerix.testing.StubServer
import com.dorrerix.testing.pumpMainLooperUntil
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The detail screen's view model as the app builds it, against the API stand-in (stubs/server.py,
 * films and sources of stubs/data.json), on Robolectric's main looper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MobileDetailViewModelTest {
    private lateinit var stub: StubServer
    private lateinit var app: DorrerixMobileApp
    private val repo: DorrerixRepository get() = app.repository

    @Before
    fun setUp() = runBlocking {
        stub = StubServer.start()
        app = ApplicationProvider.getApplicationContext()
        app.preferences.clearAuth()
        app.preferences.clearLocalHistory()
        app.preferences.clearLocalFavorites()
        repo.setServerUrl(stub.url)
    }

    @After
    fun tearDown() = stub.close()

    private class Played(
        val film: FilmCard,
        val match: VodMatchResult?,
        val episodes: List<VodEpisode>,
        val index: Int,
        val positionMs: Long,
    )

    private fun MobileDetailViewModel.quickPlay(): Played? {
        var played: Played? = null
        playBestAvailable { film, match, episodes, index, positionMs ->
            played = Played(film, match, episodes, index, positionMs)
        }
        pumpMainLooperUntil { played != null || !uiState.value.quickPlaying }
        return played
    }

    private fun loaded(id: Long): MobileDetailViewModel = MobileDetailViewModel(repo).apply {
        load(id, "", "")
        pumpMainLooperUntil { !uiState.value.isLoading && !uiState.value.isSearchLoading && !uiState.value.isDetailLoading }
    }

    @Test
    fun openingAFilmSelectsItsFirstMatchAndPlaysAnEpisode() {
        val vm = loaded(13)
        val state = vm.uiState.value
        assertEquals("山海长歌", state.detail?.film?.title)
        assertEquals(listOf("sky", "river", "cloud", "moon"), state.sources.map { it.key })
        assertEquals("sky", state.activeSourceKey)
        assertEquals(5013L, state.selectedVodItem?.id)
        assertEquals(40, state.episodes.size)

        // With the episodes loaded, play needs no network: the first episode from the start.
        val played = vm.quickPlay()!!
        assertEquals(VodMatchResult("sky", "天际资源", 5013, "山海长歌"), played.match)
        assertEquals(0 to 0L, played.index to played.positionMs)
        assertEquals(state.episodes, played.episodes)
    }

    @Test
    fun favouriteIsKeptLocallySignedOutAndOnTheServerSignedIn() {
        val vm = loaded(3)
        assertFalse(vm.uiState.value.isFavorited)
        vm.toggleFavorite()
        pumpMainLooperUntil { vm.uiState.value.isFavorited }
        assertTrue(loaded(3).uiState.value.isFavorited)
        assertEquals(listOf("星海拾光"), runBlocking { app.preferences.getLocalFavorites() }.map { it.title })

        runBlocking { repo.loginWithPassword("demo@dorrerix.test", "dorrerix123").getOrThrow() }
        val signedIn = loaded(5)
        signedIn.toggleFavorite()
        pumpMainLooperUntil { signedIn.uiState.value.isFavorited }
        // Signing in sent the local favourite up; the new one is on the server too.
        assertEquals(setOf("樱花信笺", "星海拾光"), runBlocking { repo.getFavorites() }.map { it.title }.toSet())
        signedIn.toggleFavorite()
        pumpMainLooperUntil { !signedIn.uiState.value.isFavorited }
        assertEquals(listOf("星海拾光"), runBlocking { repo.getFavorites() }.map { it.title })
    }

    @Test
    fun sourceSelectionUsesCachedEmptyAndFailedResults() {
        // 极地救援 is on sky alone.
        val vm = loaded(9)
        vm.selectSource("river")
        pumpMainLooperUntil { !vm.uiState.value.isSearchLoading }
        assertEquals("该资源站暂无匹配结果", vm.uiState.value.searchError)
        assertEquals(emptyList<VodDramaItem>(), vm.uiState.value.sourceResultsMap["river"])

        // A cached list answers at once, with no search, and its first item is selected again.
        vm.selectSource("sky")
        assertFalse(vm.uiState.value.isSearchLoading)
        assertEquals(5009L, vm.uiState.value.selectedVodItem?.id)
        pumpMainLooperUntil { vm.uiState.value.episodes.isNotEmpty() }
        // Even a cached empty list is not searched again.
        vm.selectSource("river")
        assertFalse(vm.uiState.value.isSearchLoading)
        assertNull(vm.uiState.value.searchError)
        assertTrue(vm.uiState.value.episodes.isEmpty())

        // A source picked while an opened result's episodes still load keeps its own empty
        // selection; the late answer only fills the film.
        val opened = MobileDetailViewModel(repo)
        opened.loadFromVodItem(VodSourceInfo(key = "sky", name = "天际资源"), VodDramaItem(id = 5009, name = "极地救援"))
        opened.selectSource("river")
        pumpMainLooperUntil { opened.uiState.value.detail?.film?.id == 9L && !opened.uiState.value.isSearchLoading }
        assertEquals("该资源站暂无匹配结果", opened.uiState.value.searchError)
        assertTrue(opened.uiState.value.episodes.isEmpty())
        assertFalse(opened.uiState.value.isDetailLoading)

        // With the server gone a failed search falls back to the film's known match on that
        // source, and with none there it reports the failure.
        val film13 = loaded(13)
        stub.close()
        film13.selectSource("river")
        pumpMainLooperUntil { !film13.uiState.value.isSearchLoading && !film13.uiState.value.isDetailLoading }
        assertEquals(7013L, film13.uiState.value.selectedVodItem?.id)
        assertNotNull(film13.uiState.value.detailError)
        film13.selectSource("cloud")
        pumpMainLooperUntil { !film13.uiState.value.isSearchLoading }
        assertNotNull(film13.uiState.value.searchError)
        assertNull(film13.uiState.value.sourceResultsMap["cloud"])
        stub = StubServer.start()
    }

    @Test
    fun quickPlayFallsBackFromHistoryToMatchesToATitleSearch() {
        // A stored episode past the end of a one-episode film.
        runBlocking {
            repo.recordProgress(1, "7001", "river", "清河资源", "长河落日", "", 7, "第8集", "", 95.5, 132.0)
        }
        val vm = loaded(1)
        assertEquals("sky", vm.uiState.value.activeSourceKey)
        // The loaded episodes play at once, the history's episode clamped to the last one.
        val direct = vm.quickPlay()!!
        assertEquals("sky", direct.match?.sourceKey)
        assertEquals(0 to 95_500L, direct.index to direct.positionMs)

        // cloud has no 长河落日, so nothing is loaded and the history's source is resolved.
        vm.selectSource("cloud")
        pumpMainLooperUntil { !vm.uiState.value.isSearchLoading }
        val resumed = vm.quickPlay()!!
        assertEquals(VodMatchResult("river", "清河资源", 7001, "长河落日"), resumed.match)
        assertEquals(0 to 95_500L, resumed.index to resumed.positionMs)
        assertEquals("river", vm.uiState.value.activeSourceKey)
        assertEquals(1, vm.uiState.value.episodes.size)

        // A result from a source that is gone: its match fails, then a title search finds it.
        val vod = MobileDetailViewModel(repo)
        vod.loadFromVodItem(VodSourceInfo(key = "gone", name = "失效资源"), VodDramaItem(id = 42, name = "幕后纪录"))
        pumpMainLooperUntil { !vod.uiState.value.isDetailLoading && vod.uiState.value.sources.size > 1 }
        val searched = vod.quickPlay()!!
        assertEquals("sky" to 5101L, searched.match?.sourceKey to searched.match?.vodId)
        assertEquals(5101L, vod.uiState.value.selectedVodItem?.id)

        // 海边的图书馆 plays nowhere. Picking another source while resolving ends the resolve.
        val none = loaded(12)
        none.playBestAvailable { _, _, _, _, _ -> error("nothing should play") }
        assertTrue(none.uiState.value.quickPlaying)
        none.selectSource("river")
        assertFalse(none.uiState.value.quickPlaying)
        pumpMainLooperUntil { !none.uiState.value.isSearchLoading }
        assertNull(none.quickPlay())
        assertEquals("暂未在可用资源站找到可播放片源，请稍后重试", none.uiState.value.quickPlayError)
    }
}
