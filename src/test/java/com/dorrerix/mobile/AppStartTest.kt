package com.dorrerix.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.test.core.app.ApplicationProvider
import com.dorrerix.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * The app as a person starts it: MainActivity under Robolectric against the API stand-in, its
 * server address set through the app's own setting. Also the README's start command: with
 * -Droute=ROUTE it opens that route first; every screen it reaches is written to target/screens/
 * as a PNG and its texts are printed. Only the first activity of a JVM redraws, so it is one test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @Test
    fun startsToHomeAndReachesEveryScreen() = StubServer.start().use { stub ->
        val app = ApplicationProvider.getApplicationContext<DorrerixMobileApp>()
        runBlocking { app.repository.setServerUrl(stub.url) }
        // The splash's endless animations would otherwise draw frame after frame with no end: a
        // paused choreographer draws only as pump() moves the clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView.also { root = it }

        // The splash hides once home has loaded, the stand-in's hero title beneath it; its
        // wordmark leaves the texts as it finishes fading, only the top bar's staying.
        val hero = heroTitle()
        waitFor(root, "首页 with its hero, the splash gone") {
            texts(root).let { t -> t.any { hero in it } && "片库" in t && t.count { it == "DORRERIX" } == 1 }
        }
        snapshot(root, "home")
        // After the splash the automatic update check offers the stand-in's newer version.
        waitFor(root, "the update dialog") { texts(root).any { it.startsWith("发现新版本") } }
        click(root, "暂不更新")

        System.getProperty("route")?.takeIf { it.isNotBlank() }?.let { route ->
            runOnMain { navController(activity).navigate(route) }
            pump(3_000)
            snapshot(root, route.replace('/', '_'))
            runOnMain { navController(activity).popBackStack() }
            pump(1_000)
        }

        click(root, "片库")
        waitFor(root, "片库's count") { texts(root).any { it.startsWith("共 ") && it.endsWith(" 部影片") } }
        snapshot(root, "category")
        click(root, "搜索")
        waitFor(root, "搜索's tabs") { "全部资源" in texts(root) }
        snapshot(root, "search")
        click(root, "我的")
        waitFor(root, "我的's tabs") { "服务器与版本" in texts(root) }
        snapshot(root, "profile")
        click(root, "首页")
        waitFor(root, "首页 again") { texts(root).any { hero in it } }

        // A channel chip opens 片库 on that channel: its series are there, no film of 电影 is.
        click(root, "剧集")
        waitFor(root, "片库 on 剧集") { "山海长歌" in texts(root) && "长河落日" !in texts(root) }
        click(root, "首页")
        waitFor(root, "首页 once more") { texts(root).any { hero in it } }

        // A film opens its detail, without the bottom bar; back returns to 首页.
        click(root, hero)
        waitFor(root, "detail of $hero") { "片库" !in texts(root) && texts(root).any { hero in it } }
        snapshot(root, "detail")
        // Quick play resolves a source and opens the player on its first episode.
        click(root, "立即播放")
        waitFor(root, "the player") { "正在播放" in texts(root) }
        snapshot(root, "player")
        runOnMain { activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(root, "detail after the player") { "立即播放" in texts(root) || "继续播放" in texts(root) }
        runOnMain { activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(root, "首页 after back") { "片库" in texts(root) }
        assertTrue(texts(root).any { hero in it })
    }

    /** The stand-in's hero lists film ids; the first one's title is what 首页 shows on top. */
    private fun heroTitle(): String {
        val data = JSONObject(File("stubs/data.json").readText())
        val id = data.getJSONArray("hero").getLong(0)
        val films = data.getJSONArray("films")
        return (0 until films.length()).map { films.getJSONObject(it) }.first { it.getLong("id") == id }.getString("title")
    }

    private var root: View? = null

    /** Moves the clock frame by frame; Compose lays out what changed, as a drawn frame would. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun pump(ms: Long) {
        val step = Duration.ofMillis(16)
        repeat((ms / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            root?.let { view -> composeRoots(view).forEach { it.measureAndLayoutForTest() } }
            Thread.sleep(2)
        }
    }

    private fun waitFor(root: View, what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) {
                snapshot(root, "failed")
                error("No $what on screen; it shows: ${texts(root)}")
            }
            pump(200)
        }
    }

    private fun runOnMain(block: () -> Unit) {
        block()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun semanticsRoots(view: View): List<SemanticsNode> =
        composeRoots(view).map { it.semanticsOwner.unmergedRootSemanticsNode }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun texts(root: View): List<String> = semanticsRoots(root).flatMap { nodes(it) }.flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** Taps the nearest clickable node at or above the first node showing [text]. */
    private fun click(root: View, text: String) {
        val target = semanticsRoots(root).flatMap { nodes(it) }.first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        var node: SemanticsNode? = target
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        runOnMain { node!!.config[SemanticsActions.OnClick].action!!.invoke() }
        pump(500)
    }

    /** The nav host's controller, found through the lifecycle observer it adds to the activity. */
    private fun navController(activity: MainActivity): NavController {
        val field = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
        val observers = (field.get(activity.lifecycle) as Iterable<*>).map { (it as Map.Entry<*, *>).key!! }
        return observers.firstNotNullOf { observer ->
            observer.javaClass.declaredFields.firstOrNull { NavController::class.java.isAssignableFrom(it.type) }
                ?.apply { isAccessible = true }?.get(observer) as NavController?
        }
    }

    private fun snapshot(root: View, name: String) {
        pump(800)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path})\n" + texts(root).joinToString("\n") { "  $it" })
    }
}
