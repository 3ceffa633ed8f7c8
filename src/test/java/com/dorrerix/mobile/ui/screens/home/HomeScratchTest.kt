package com.dorrerix.mobile.ui.screens.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.test.core.app.ApplicationProvider
import com.dorrerix.mobile.DorrerixMobileApp
import com.dorrerix.mobile.ui.screens.category.MobileCategoryScreen
import com.dorrerix.mobile.ui.screens.category.MobileCategoryViewModel
import com.dorrerix.mobile.ui.theme.DorrerixMobileTheme
import com.dorrerix.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeScratchTest {
    private fun pump(ms: Long) {
        repeat((ms / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(15)
        }
    }

    @Test
    fun pictures() = StubServer.start().use { stub ->
        val app = ApplicationProvider.getApplicationContext<DorrerixMobileApp>()
        runBlocking {
            app.preferences.clearLocalHistory()
            app.repository.setServerUrl(stub.url)
            app.repository.recordProgress(13, "7013", "river", "河流", "山海长歌", "", 2, "第3集", "", 1200.0, 3600.0)
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val root = activity.window.decorView
        fun snap(name: String) {
            pump(3000)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val f = File("target-home/screens/$name.png").apply { parentFile!!.mkdirs() }
            f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SNAP ${f.absolutePath}")
        }
        val home = MobileHomeViewModel(app.repository)
        activity.setContent {
            DorrerixMobileTheme {
                val state by home.uiState.collectAsState()
                MobileHomeScreen(state, { home.load(isRefresh = true) }, {}, {}, {}, {})
            }
        }
        snap("home")
        val url = home.uiState.value.data.hero.first().poster
        val result = runBlocking { coil.Coil.imageLoader(app).execute(coil.request.ImageRequest.Builder(app).data(url).build()) }
        println("COIL $url -> $result ${(result as? coil.request.ErrorResult)?.throwable}")
        (result as? coil.request.ErrorResult)?.throwable?.printStackTrace(System.out)
        val r2 = runBlocking { coil.Coil.imageLoader(app).execute(coil.request.ImageRequest.Builder(app).data(url).allowHardware(false).build()) }
        println("COIL2 -> $r2 ${(r2 as? coil.request.SuccessResult)?.drawable}")
        val cat = MobileCategoryViewModel(app.repository)
        cat.ensureLoaded()
        activity.setContent {
            DorrerixMobileTheme {
                val state by cat.uiState.collectAsState()
                MobileCategoryScreen(state, cat::selectChannel, cat::selectGenre, cat::selectRegion, cat::selectYear, cat::selectSort, cat::resetFilters, cat::loadMore, {})
            }
        }
        snap("category")
        cat.selectGenre("古装")
        cat.selectChannel("tv"); pump(1000); cat.selectGenre("古装"); pump(500); cat.selectYear("2023")
        snap("category-empty"); return@use
        stub.stop()
        val dead = MobileHomeViewModel(app.repository)
        activity.setContent {
            DorrerixMobileTheme {
                val state by dead.uiState.collectAsState()
                MobileHomeScreen(state, { dead.load(isRefresh = true) }, {}, {}, {}, {})
            }
        }
        snap("home-error")
    }
}
