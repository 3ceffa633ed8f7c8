/*
 * Drives the profile screen and the update dialog in a Robolectric activity, against a stub API
 * server started fresh for each test. setUp wipes stored sign-in, history, favourites and the
 * ignored update code, then points the repository at the stub. showProfile composes the screen
 * with callbacks that only record what they receive or count reloads, and a dialog that appears
 * whenever pendingUpdate holds a value. Tests seed data through the repository, drive the UI, and
 * then check both the text on screen and what the repository or preferences hold. showProfile must
 * run before anything that uses scope, because scope is only assigned during composition.
 */
package com.dorrerix.mobile.ui.screens.profile

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import com.dorrerix.mobile.DorrerixMobileApp
import com.dorrerix.mobile.navigation.checkForAppUpdate
import com.dorrerix.mobile.navigation.saveIgnoredUpdateCode
import com.dorrerix.mobile.ui.components.MobileUpdateDialog
import com.dorrerix.testing.StubServer
import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.repository.DorrerixRepository
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 我的 tab (jobs 8 and 9) against the API stand-in (stubs/server.py): the screen and the
 * update dialog wired as ProfileRouteContent and DorrerixMobileNavHost wire them, and the update
 * check through navigation's checkForAppUpdate. Titles and the account come from stubs/data.json.
 */
@RunWith(RobolectricTestRunner::class)
// Tall enough that every row of a list is laid out, so each can be tapped.
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MobileProfileTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Started in setUp and closed in tearDown, so no server or stored data carries from one test
     * to the next.
     */
    private lateinit var stub: StubServer
    private lateinit var app: DorrerixMobileApp
    private lateinit var vm: MobileProfileViewModel
    /**
     * Read through app on every access, so the repository always comes from the application set up
     * for the current test.
     */
    private val repo: DorrerixRepository get() = app.repository
    /**
     * Shared by checkForAppUpdate, which writes it, and the dialog in showProfile, which is
     * composed only while it is non-null. Tests also set and clear it by hand.
     */
    private val pendingUpdate = mutableStateOf<AppUpdateInfo?>(null)
    /**
     * Passed to checkForAppUpdate; updateCheckOutcomes waits for it to turn false before it trusts
     * that an automatic check has finished.
     */
    private val checkingUpdate = mutableStateOf(false)
    /**
     * Incremented only by the callbacks given to saveServerUrl, deleteHistoryItem and
     * clearHistory, so tests can count how often those asked for a reload.
     */
    private var homeReloads = 0
    /**
     * History rows the screen asked to resume; opened below does the same for favourites.
     */
    private val resumed = mutableListOf<WatchHistoryItem>()
    private val opened = mutableListOf<FilmCard>()
    /**
     * Assigned inside composition by showProfile, so reading it before showProfile has run throws.
     */
    private lateinit var scope: CoroutineScope

    @Before
    fun setUp() = runBlocking {
        // Raises Espresso's idling timeout, which bounds how long the compose rule waits for idle.
        IdlingPolicies.setMasterPolicyTimeout(10, TimeUnit.SECONDS)
        stub = StubServer.start()
        app = ApplicationProvider.getApplicationContext()
        app.preferences.clearAuth()
        app.preferences.clearLocalHistory()
        app.preferences.clearLocalFavorites()
        // Zero clears any previously ignored version, so the first update check in a test is never
        // suppressed.
        app.preferences.setIgnoredUpdateCode(0)
        repo.setServerUrl(stub.url)
        // Built after the server URL is set, so the view model's first load already reaches the
        // stub.
        vm = MobileProfileViewModel(repo)
    }

    @After
    fun tearDown() = stub.close()

    /** The profile route and the update dialog above it, as the app's navigation joins them. */
    private fun showProfile() {
        // The rule accepts setContent only once per test, which is why the history test calls
        // showProfile once and reloads the view model on each pass.
        composeRule.setContent {
            // Update checks launched from the test run in this composition-bound scope, the same
            // one the screen's button uses.
            scope = rememberCoroutineScope()
            val state by vm.uiState.collectAsState()
            Box {
                MobileProfileScreen(
                    state = state,
                    onLogin = { u, p -> vm.login(u, p) },
                    onLogout = { vm.logout() },
                    onSaveServer = { url -> vm.saveServerUrl(url) { homeReloads++ } },
                    onCheckUpdate = { checkForAppUpdate(vm, scope, checkingUpdate, repo, pendingUpdate, true) },
                    onHistoryClick = { resumed += it },
                    onFavoriteClick = { opened += it },
                    onDeleteHistoryItem = { vm.deleteHistoryItem(it) { homeReloads++ } },
                    onClearHistory = { vm.clearHistory { homeReloads++ } },
                    onDeleteFavoriteItem = { vm.deleteFavoriteItem(it) },
                    onClearFavorites = { vm.clearFavorites() },
                )
                // The dialog leaves composition as soon as onDismiss sets pendingUpdate back to
                // null. Ignoring a version blocks until the code is saved, so reading the stored
                // code right after the tap sees it.
                pendingUpdate.value?.let { info ->
                    MobileUpdateDialog(
                        info = info,
                        okHttpClient = app.networkClient.mediaOkHttpClient,
                        onDismiss = { pendingUpdate.value = null },
                        onIgnoreVersion = { code -> runBlocking { saveIgnoredUpdateCode(repo, code) } },
                    )
                }
            }
        }
        // Called after setContent, so the screen is already collecting uiState when the load
        // emits.
        vm.load()
    }

    /**
     * Polls up to TIMEOUT_MS until at least one node carries exactly this text; waitForGone below
     * waits for none.
     */
    private fun waitForText(text: String) = composeRule.waitUntil(TIMEOUT_MS) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForGone(text: String) = composeRule.waitUntil(TIMEOUT_MS) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Editable fields in semantics order. On the sign-in form index 0 is the email and 1 the
     * password; when signed in, index 0 in the server section is the address.
     */
    private fun fields(): SemanticsNodeInteractionCollection = composeRule.onAllNodes(hasSetTextAction())

    private fun confirmClear() {
        // The word 清空 labels both the list's button and the dialog's confirm button, so only the
        // node inside the dialog is clicked.
        composeRule.onNode(hasText("清空") and hasAnyAncestor(isDialog())).performClick()
    }

    /**
     * getOrThrow turns a failed Result into an exception, so a failed sign-in stops the test at
     * this line.
     */
    private suspend fun signIn() = repo.loginWithPassword(EMAIL, PASSWORD).getOrThrow()

    /**
     * Adds a progress record for each history id and toggles each favourite id. The episode string
     * is 5000 plus the id; for id 13 it is "5013".
     */
    private suspend fun seed(historyIds: List<Long>, favoriteIds: List<Long>) {
        historyIds.forEach { id ->
            val film = repo.getFilmDetail(id, null, null).getOrThrow().film
            repo.recordProgress(film.id, "${5000 + id}", "sky", "天际资源", film.title, film.poster, 0, "", "", 120.0, 3600.0)
            Thread.sleep(5)
        }
        // Toggling adds a film only because the list starts empty. The history test clears all
        // favourites at the end of its first pass, so its second seeding also adds.
        favoriteIds.forEach { id -> repo.toggleFavorite(repo.getFilmDetail(id, null, null).getOrThrow().film) }
    }

    @Test
    fun signInRefusesBlankShowsTheServersMessageThenSyncsAndSignsOut() {
        // Seeded while signed out, so these entries are kept locally until sign-in syncs them to
        // the server.
        runBlocking { seed(historyIds = listOf(13), favoriteIds = listOf(3)) }
        showProfile()
        waitForText("观看历史 (1)")

        // Both fields are still empty here, so this is the blank-input refusal; the next attempt
        // gets the server's own message.
        composeRule.onNodeWithText("登录").performClick()
        waitForText("请填写邮箱和密码")

        fields()[0].performTextInput(EMAIL)
        fields()[1].performTextInput("wrong-password")
        composeRule.onNodeWithText("登录").performClick()
        waitForText("邮箱或密码错误")

        // Only the password is replaced; the email typed earlier stays.
        fields()[1].performTextClearance()
        fields()[1].performTextInput(PASSWORD)
        composeRule.onNodeWithText("登录").performClick()
        waitForText("影迷小周")
        composeRule.onNodeWithText("登录成功，已自动同步云端观影记录与收藏").assertExists()
        composeRule.onNodeWithText("VIP 2 · 有效期至 2026-12-31").assertExists()
        composeRule.onNodeWithText("我的收藏 (1)").assertExists()
        // What was kept locally while signed out now stands on the server.
        runBlocking {
            // Wiping the local copies first proves the lists read back come from the server.
            app.preferences.clearLocalHistory()
            app.preferences.clearLocalFavorites()
            assertEquals(listOf("山海长歌"), repo.getHistory().map { it.title })
            assertEquals(listOf("星海拾光"), repo.getFavorites().map { it.title })
        }

        composeRule.onNodeWithText("退出登录").performClick()
        waitForText("登录账号")
        composeRule.onNodeWithText("已退出登录").assertExists()
        // After sign-out the stored token reads back as an empty string.
        runBlocking { assertEquals("", app.preferences.getAuthToken()) }
    }

    @Test
    fun historyAndFavouritesDeleteOneAndClearAllSignedOutAndIn() {
        showProfile()
        // The same steps run signed out and then signed in, on a single composition.
        for (signedIn in listOf(false, true)) {
            runBlocking {
                if (signedIn) signIn()
                seed(historyIds = listOf(1, 2), favoriteIds = listOf(3, 4))
            }
            // Seeding bypasses the view model, so it is reloaded to pick the new entries up.
            vm.load()
            waitForText("观看历史 (2)")
            waitForText("我的收藏 (2)")

            // History: manage mode, delete the first row, then clear all after confirming.
            val (first, second) = vm.uiState.value.history.map { it.title }
            // A row resumes its film, except in manage mode.
            composeRule.onNodeWithText(first).performClick()
            composeRule.onNodeWithText("管理").performClick()
            // In manage mode the tap must not resume, so resumed still holds only the tap made
            // before it.
            composeRule.onNodeWithText(first).performClick()
            assertEquals(listOf(first), resumed.map { it.title })
            composeRule.onNodeWithText("点击右侧删除图标移除单条记录").assertExists()
            // Takes the first 删除 text node, which removes the first row.
            composeRule.onAllNodesWithText("删除")[0].performClick()
            waitForText("观看历史 (1)")
            composeRule.onNodeWithText(first).assertDoesNotExist()
            // Signed in, this reads the server's list.
            assertEquals(listOf(second), runBlocking { repo.getHistory() }.map { it.title })
            composeRule.onNodeWithText("清空").performClick()
            composeRule.onNodeWithText("清空观看历史？").assertExists()
            confirmClear()
            waitForText("观看历史 (0)")
            // Clearing must empty both the repository's list and the local copy.
            assertTrue(runBlocking { repo.getHistory() }.isEmpty())
            assertTrue(runBlocking { app.preferences.getLocalHistory() }.isEmpty())

            // Favourites: the same on the second tab, its delete being an icon.
            composeRule.onNodeWithText("我的收藏 (2)").performClick()
            composeRule.onNodeWithText("共 2 部收藏影片").assertExists()
            val firstFavorite = vm.uiState.value.favorites.first()
            composeRule.onNodeWithText(firstFavorite.title).performClick()
            composeRule.onNodeWithText("管理").performClick()
            composeRule.onNodeWithText(firstFavorite.title).performClick()
            assertEquals(listOf(firstFavorite.contentId), opened.map { it.id })
            composeRule.onAllNodesWithContentDescription("删除")[0].performClick()
            waitForText("我的收藏 (1)")
            composeRule.onNodeWithText(firstFavorite.title).assertDoesNotExist()
            assertEquals(1, runBlocking { repo.getFavorites() }.size)
            composeRule.onNodeWithText("清空").performClick()
            composeRule.onNodeWithText("清空我的收藏？").assertExists()
            confirmClear()
            waitForText("我的收藏 (0)")
            assertTrue(runBlocking { repo.getFavorites() }.isEmpty())
            assertTrue(runBlocking { app.preferences.getLocalFavorites() }.isEmpty())
            // Returns to the history tab and resets the recorders, so the second pass starts as
            // the first did and checks only its own taps.
            composeRule.onNodeWithText("观看历史 (0)").performClick()
            resumed.clear()
            opened.clear()
        }
        // Each pass makes one history delete and one history clear, and each bumps the counter: 2
        // passes × 2 = 4. The favourite callbacks never touch it.
        assertEquals(4, homeReloads)
    }

    @Test
    fun serverAddressIsNormalisedStoredAndEverythingReloads() {
        runBlocking {
            signIn()
            seed(historyIds = listOf(1), favoriteIds = emptyList())
            // Pointed at a port where nothing listens, and nothing kept locally.
            repo.setServerUrl("http://127.0.0.1:${freePort()}")
            app.preferences.clearLocalHistory()
        }
        showProfile()
        waitForText("观看历史 (0)")

        composeRule.onNodeWithText("服务器与版本").performClick()
        fields()[0].performTextClearance()
        fields()[0].performTextInput(stub.url.removePrefix("http://") + "/")
        composeRule.onNodeWithText("保存并重新加载").performClick()
        waitForText("服务器地址已更新为 ${stub.url}")
        // Back on the stub, the signed-in history loads the entry seeded on the server.
        waitForText("观看历史 (1)")
        assertEquals(stub.url, runBlocking { app.preferences.getServerUrl() })
        assertEquals(stub.url, vm.uiState.value.serverUrl)
        assertEquals(1, homeReloads)
    }

    @Test
    fun updateCheckOutcomes() {
        showProfile()
        composeRule.onNodeWithText("服务器与版本").performClick()

        // Newer: the dialog opens with the stand-in's APK resolved against the server.
        composeRule.onNodeWithText("检查更新").performClick()
        composeRule.waitUntil(TIMEOUT_MS) { pendingUpdate.value != null }
        // The APK link is expected as an absolute URL on the stub's own address.
        assertEquals("${stub.url}/downloads/dorrerix-1.1.0.apk", pendingUpdate.value!!.apkUrl)
        composeRule.onNodeWithText("1. 新增全网搜索分组展示", substring = true).assertExists()
        // Exactly two nodes must carry this title.
        assertEquals(2, composeRule.onAllNodesWithText("发现新版本 v1.1.0").fetchSemanticsNodes().size)

        // Ignored: the automatic check at start skips it; a manual check still offers it.
        composeRule.onNodeWithText("忽略此版本").performClick()
        waitForGone("忽略此版本")
        // 3 is the version code the stub offers; the same-version case below lowers it to 2 and is
        // told it is up to date.
        assertEquals(3, runBlocking { app.preferences.getIgnoredUpdateCode() })
        // With false as the last argument the check counts as automatic, and the ignored code
        // suppresses both the dialog and the screen's hint.
        composeRule.runOnIdle { checkForAppUpdate(vm, scope, checkingUpdate, repo, pendingUpdate, false) }
        composeRule.waitUntil(TIMEOUT_MS) { !checkingUpdate.value }
        assertNull(pendingUpdate.value)
        assertNull(vm.uiState.value.updateHint)
        // A manual check offers the ignored version again.
        composeRule.onNodeWithText("检查更新").performClick()
        composeRule.waitUntil(TIMEOUT_MS) { pendingUpdate.value != null }
        composeRule.onNodeWithText("暂不更新").performClick()
        waitForGone("暂不更新")

        // Same version: nothing to offer.
        withVersion("version_code" to 2) {
            composeRule.onNodeWithText("检查更新").performClick()
            waitForText("当前已是最新版本 v1.0.1")
            assertNull(pendingUpdate.value)
        }

        // Forced: even the automatic check of an ignored version opens it, and it can't be left.
        withVersion("force_update" to true) {
            composeRule.runOnIdle { checkForAppUpdate(vm, scope, checkingUpdate, repo, pendingUpdate, false) }
            waitForText("必须更新")
            composeRule.onNodeWithText("暂不更新").assertDoesNotExist()
            composeRule.onNodeWithText("忽略此版本").assertDoesNotExist()
            // A back press must leave the dialog in place; it is then cleared by hand because it
            // offers no way out.
            composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
            composeRule.onNodeWithText("立即更新").assertExists()
            composeRule.runOnIdle { pendingUpdate.value = null }
        }

        // Not found: the server has no version endpoint (HTTP 404).
        runBlocking { repo.setServerUrl("${stub.url}/no-such-api") }
        composeRule.onNodeWithText("检查更新").performClick()
        waitForText("服务端暂未开启版本更新接口")

        // Network error: nothing listens at the address.
        runBlocking { repo.setServerUrl("http://127.0.0.1:${freePort()}") }
        composeRule.onNodeWithText("检查更新").performClick()
        waitForText("网络连接失败，请稍后重试")
        assertNull(pendingUpdate.value)
    }

    @Test
    fun updateDialogDownloadsTheApkThenInstallsThroughTheFileProvider() {
        // Taken straight from the repository, so the dialog is shown without going through an
        // update check.
        val info = runBlocking { repo.getAppVersion("mobile").getOrThrow() }
        val packages = shadowOf(app.packageManager)
        packages.setCanRequestPackageInstalls(false)
        showProfile()
        composeRule.runOnIdle { pendingUpdate.value = info }
        // Checks that the dialog shows the package size.
        waitForText("安装包大小：48 KB")

        // Without the install permission the downloaded APK waits while settings open.
        composeRule.onNodeWithText("立即更新").performClick()
        waitForText("去开启安装权限")
        // The download lands under the cache's updates folder, named by version code.
        val apk = File(app.cacheDir, "updates/dorrerix-3.apk")
        assertEquals(info.fileSize, apk.length())
        composeRule.onNodeWithText("去开启安装权限").performClick()
        // nextStartedActivity returns the most recent start and removes it, so the next call sees
        // the following one.
        val settings = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // Allowed now: the installer gets the APK through the app's FileProvider.
        packages.setCanRequestPackageInstalls(true)
        composeRule.onNodeWithText("已开启，继续安装").performClick()
        val install = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The content URI uses the package name plus ".fileprovider" as its authority and keeps
        // the updates path.
        assertEquals("content://com.dorrerix.mobile.fileprovider/updates/dorrerix-3.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A failed download says why and offers a retry, not a broken install.
        composeRule.runOnIdle {
            // Version code 4 with a link the stub lacks, so the download gets a 404.
            pendingUpdate.value = info.copy(versionCode = 4, apkUrl = "${stub.url}/downloads/missing.apk")
        }
        composeRule.onNodeWithText("立即更新").performClick()
        waitForText("下载失败（HTTP 404）")
        composeRule.onNodeWithText("重试下载").assertExists()
        // A failed download must not leave a file behind.
        assertFalse(File(app.cacheDir, "updates/dorrerix-4.apk").exists())
    }

    /**
     * Binding to port 0 lets the system pick a free port, and the socket closes at once, so
     * nothing listens there afterwards.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Runs [block] against a second stand-in, started from a copy of the data whose offered
     * version has [changes].
     */
    private fun withVersion(vararg changes: Pair<String, Any>, block: () -> Unit) {
        // Reads the stub's data file from a path relative to the working directory and edits a
        // copy, leaving the shared file unchanged.
        val data = JSONObject(File("stubs/data.json").readText())
        changes.forEach { (key, value) -> data.getJSONObject("version").put(key, value) }
        val file = File.createTempFile("stub-data", ".json").apply { writeText(data.toString()) }
        try {
            // The second stub closes when the block ends, but the repository stays pointed at its
            // address until a test repoints it.
            StubServer.start(data = file).use {
                runBlocking { repo.setServerUrl(it.url) }
                block()
            }
        } finally {
            // The temporary copy is deleted even when the block throws.
            file.delete()
        }
    }

    private companion object {
        /**
         * The account the stub's data accepts; signIn and the sign-in test both use it.
         */
        const val EMAIL = "demo@dorrerix.test"
        const val PASSWORD = "dorrerix123"
        // Generous: the machine's disk and cores are shared, and DataStore writes wait on both.
        const val TIMEOUT_MS = 20_000L
    }
}
