package com.dorrerix.mobile.ui.screens.detail

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.dorrerix.mobile.DorrerixMobileApp
import com.dorrerix.mobile.ui.screens.player.MobilePlaybackRequest
import com.dorrerix.mobile.ui.screens.player.MobilePlayerScreen
import com.dorrerix.testing.StubServer
import com.dorrerix.testing.pumpMainLooperUntil
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.repository.DorrerixRepository
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The player screen in an activity, over the app's media client and the API stand-in
 * (stubs/server.py), whose episodes are 4 s WAV files. A composition holding PlayerView never
 * idles, so frames are pumped and the semantics tree and the player are read in between.
 */
@RunWith(RobolectricTestRunner::class)
// A phone-sized window, so the list below the video shows its rows.
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xxhdpi")
class MobilePlayerScreenTest {
    private lateinit var stub: StubServer
    private lateinit var app: DorrerixMobileApp
    private val repo: DorrerixRepository get() = app.repository

    // Paths of every media request the player makes.
    private val seen = CopyOnWriteArrayList<String>()

    // Media requests whose path starts with this fail, so the player stops where it started
    // instead of playing the short file through at once.
    private var failPrefix = "-"

    private val client: OkHttpClient
        get() = app.networkClient.mediaOkHttpClient.newBuilder()
            .addInterceptor { chain ->
                val path = chain.request().url.encodedPath
                seen += path
                if (!path.startsWith(failPrefix)) return@addInterceptor chain.proceed(chain.request())
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503).message("down")
                    .body("".toResponseBody()).build()
            }
            .build()

    @Before
    fun setUp() = runBlocking {
        stub = StubServer.start()
        app = ApplicationProvider.getApplicationContext()
        app.preferences.clearAuth()
        app.preferences.clearLocalHistory()
        repo.setServerUrl(stub.url)
    }

    @After
    fun tearDown() = stub.close()

    private fun pumpUntil(condition: () -> Boolean) =
        pumpMainLooperUntil(15_000, Duration.ofMillis(50), { "timed out; media requests: $seen" }, condition)

    private fun request(film: Long, vararg matches: VodMatchResult, episode: Int, startMs: Long) = runBlocking {
        val detail = repo.getFilmDetail(film, null, null).getOrThrow()
        val first = matches.first()
        MobilePlaybackRequest(
            film = detail.film,
            matches = matches.toList(),
            episodes = repo.getVodDetail(first.sourceKey, "${first.vodId}", first.vodName).getOrThrow().episodes,
            episodeIndex = episode,
            startPositionMs = startMs,
            related = detail.related,
        )
    }

    private fun <T> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun ComponentActivity.texts(): List<String> =
        window.decorView.find(ViewRootForTest::class.java)!!.semanticsOwner.unmergedRootSemanticsNode.all()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun ComponentActivity.click(text: String) {
        var node: SemanticsNode? = window.decorView.find(ViewRootForTest::class.java)!!.semanticsOwner
            .unmergedRootSemanticsNode.all()
            .first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    // One test method: Compose's frames only run for the activities of a JVM's first test.
    @Test
    fun playerResumesRetriesThroughTheProxyRunsOnSwitchesAndSaves() {
        runBlocking { repo.loginWithPassword("demo@dorrerix.test", "dorrerix123").getOrThrow() }
        // 月影资源's own links fail, so the parse's proxy address is the one retry; here that
        // fails too, and the resumed episode stays at its start position.
        val request = request(17, VodMatchResult("moon", "月影资源", 9017, "都市微光"), episode = 2, startMs = 3_500)
        failPrefix = "/proxy/"
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            MobilePlayerScreen(request, repo, client, onExit = {}, onOpenRelated = {})
        }
        pumpUntil { "播放失败" in activity.texts() }
        assertEquals(listOf("/blocked/moon/9017/3.wav", "/proxy/moon/9017/3.wav"), seen.distinct())
        assertEquals(3_500L, activity.window.decorView.find(PlayerView::class.java)!!.player!!.currentPosition)

        // The screen keeps the display on while it shows, and no longer once it has left.
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        activity.setContent { }
        pumpUntil { runBlocking { app.preferences.getLocalHistory() }.isNotEmpty() }
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        val saved = runBlocking { app.preferences.getLocalHistory() }.single()
        assertEquals(listOf("都市微光", "moon", "9017", "第03集"), listOf(saved.title, saved.sourceKey, saved.vodId, saved.episodeLabel))
        assertEquals(2 to 3.5, saved.episode to saved.progress)
        // Signed in, the server keeps it too.
        pumpUntil { runBlocking { repo.getHistory() }.any { it.contentId == 17L && it.progress == 3.5 } }
        failPrefix = "-"
        seen.clear()

        val next = request(
            13,
            VodMatchResult("sky", "天际资源", 5013, "山海长歌"),
            VodMatchResult("river", "清河资源", 7013, "山海长歌"),
            episode = 38,
            startMs = 0,
        )
        var opened: FilmCard? = null
        val second = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        second.setContent {
            MobilePlayerScreen(next, repo, client, onExit = {}, onOpenRelated = { opened = it })
        }
        // The end of episode 39 starts episode 40, and the finished one is saved.
        pumpUntil { "/media/sky/5013/40.wav" in seen }
        assertEquals("/media/sky/5013/39.wav", seen.first())
        pumpUntil { "第 40 / 40 话" in second.texts() && runBlocking { app.preferences.getLocalHistory() }.size == 2 }
        assertEquals("sky", runBlocking { app.preferences.getLocalHistory() }.first { it.contentId == 13L }.sourceKey)

        // 清河资源 has 20 episodes: episode 40 becomes its last.
        second.click("清河资源")
        pumpUntil { "/media/river/7013/20.wav" in seen }
        pumpUntil { "第 20 / 20 话" in second.texts() }

        val related = next.related.first()
        second.click(related.title)
        assertEquals(related, opened)
    }
}
