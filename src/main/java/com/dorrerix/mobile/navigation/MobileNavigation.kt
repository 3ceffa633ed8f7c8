/*
 * Builds the mobile app's root screen: one navigation controller, one instance of each screen view
 * model, a bottom tab bar, the routed content, an update dialog and a splash overlay stacked in
 * one Box. The splash hides the UI until the home model stops loading. When the splash finishes, a
 * single delayed automatic update check runs. checkForAppUpdate reports through MutableState
 * holders that the dialog and the routed content also receive: checkingUpdate acts as a busy flag
 * and pendingUpdate holds the offer to show. The helper functions below navigate between tabs, the
 * detail screen and the player.
 */
package com.dorrerix.mobile.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dorrerix.mobile.BuildConfig
import com.dorrerix.mobile.DorrerixMobileApp
import com.dorrerix.mobile.ui.components.MobileUpdateDialog
import com.dorrerix.mobile.ui.screens.category.MobileCategoryViewModel
import com.dorrerix.mobile.ui.screens.detail.MobileDetailViewModel
import com.dorrerix.mobile.ui.screens.home.MobileHomeViewModel
import com.dorrerix.mobile.ui.screens.player.MobilePlaybackRequest
import com.dorrerix.mobile.ui.screens.profile.MobileProfileViewModel
import com.dorrerix.mobile.ui.screens.search.MobileSearchViewModel
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.ui.components.SplashOverlay
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each route must match a composable route in MobileNavHostContent, or that tab neither shows as
 * selected nor keeps the bar visible. List order sets the bar order.
 */
private val bottomTabs = listOf(
    MobileBottomTab("home", "首页", Icons.Rounded.Home),
    MobileBottomTab("category", "片库", Icons.Rounded.Explore),
    MobileBottomTab("search", "搜索", Icons.Rounded.Search),
    MobileBottomTab("profile", "我的", Icons.Rounded.Person),
)

/**
 * The view models are created inside remember, so they survive recomposition but are rebuilt
 * whenever this composable leaves and re-enters composition. The same instances are passed down to
 * every route.
 */
@Composable
fun DorrerixMobileNavHost(app: DorrerixMobileApp) {
    val nav = rememberNavController()
    val repo = app.repository
    val scope = rememberCoroutineScope()
    val homeModel = remember { MobileHomeViewModel(repo) }
    val categoryModel = remember { MobileCategoryViewModel(repo) }
    val searchModel = remember { MobileSearchViewModel(repo) }
    val detailModel = remember { MobileDetailViewModel(repo) }
    val profileModel = remember { MobileProfileViewModel(repo) }
    val homeState by homeModel.uiState.collectAsStateWithLifecycle()
    // resumeHistory fills this before it navigates to "player", so the player route can read the
    // request when it opens.
    val activePlayback = remember { mutableStateOf<MobilePlaybackRequest?>(null) }
    var showSplash by remember { mutableStateOf(true) }
    // Without this flag the effect below could run the automatic check again if showSplash were
    // ever set back to true and then false.
    var startupUpdateChecked by remember { mutableStateOf(false) }
    val pendingUpdate = remember { mutableStateOf<com.dorrerix.tv.data.api.AppUpdateInfo?>(null) }
    val checkingUpdate = remember { mutableStateOf(false) }

    // The effect runs on first composition, while showSplash is true, and does nothing. It runs
    // again when the splash reports it has finished. The check itself is launched into the
    // composable's scope, not into this effect, so it is not cancelled when the effect restarts.
    LaunchedEffect(showSplash) {
        if (!showSplash && !startupUpdateChecked) {
            startupUpdateChecked = true
            delay(1200)
            checkForAppUpdate(profileModel, scope, checkingUpdate, repo, pendingUpdate, manual = false)
        }
    }

    val entry by nav.currentBackStackEntryAsState()
    // This matches routes exactly, so argument routes such as "detail/…" and "player" hide the
    // bar. While the back stack is still empty, entry is null and the bar stays hidden.
    val showBottomBar = bottomTabs.any { it.route == entry?.destination?.route }

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = DorrerixColors.bgObsidian,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                if (showBottomBar) {
                    // A hairline rule is drawn directly above the bar. It sits inside the same
                    // condition, so it disappears together with the bar.
                    Column {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(DorrerixDimens.hairlineWidth)
                                .background(DorrerixColors.hairlineRim),
                        )
                        NavigationBar(
                            containerColor = Color(0xF0090C13),
                            tonalElevation = 0.dp,
                        ) {
                            bottomTabs.forEach { tab ->
                                val selected = entry?.destination?.route == tab.route
                                // Every tab tests the same back-stack entry, so at most one item
                                // is marked selected at a time.
                                NavigationBarItem(
                                    selected = selected,
                                    onClick = { switchTab(nav, tab.route) },
                                    icon = { Icon(tab.icon, contentDescription = tab.label) },
                                    label = { Text(tab.label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium) },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = DorrerixColors.creamGlow,
                                        selectedTextColor = Color.White,
                                        indicatorColor = DorrerixColors.creamGlow.copy(alpha = 0.22f),
                                        unselectedIconColor = DorrerixColors.mute,
                                        unselectedTextColor = DorrerixColors.dust,
                                    ),
                                )
                            }
                        }
                    }
                }
            },
        ) { padding ->
            MobileNavHostContent(
                innerPadding = padding,
                navController = nav,
                homeVm = homeModel,
                categoryVm = categoryModel,
                detailVm = detailModel,
                scope = scope,
                repository = repo,
                searchVm = searchModel,
                profileVm = profileModel,
                app = app,
                activePlayback = activePlayback,
                checkingUpdate = checkingUpdate,
                pendingUpdate = pendingUpdate,
            )
        }
        // The dialog appears whenever pendingUpdate is non-null, whether an automatic or a manual
        // check set it. The stored ignored code is what later automatic checks compare against.
        pendingUpdate.value?.let { info ->
            MobileUpdateDialog(
                info = info,
                onDismiss = { pendingUpdate.value = null },
                onIgnoreVersion = { code ->
                    scope.launch { saveIgnoredUpdateCode(repo, code) }
                },
                okHttpClient = app.networkClient.mediaOkHttpClient,
            )
        }
        // The splash is declared last, so it draws above the Scaffold and the dialog. onFinished
        // flips showSplash, and that change triggers the startup update effect.
        SplashOverlay(
            visible = showSplash,
            ready = !homeState.loading,
            onFinished = { showSplash = false },
        )
    }
}

/**
 * This function fetches the "mobile" version info and decides between offering the update dialog
 * and setting a status message on the profile model. Manual checks always report a message.
 * Automatic checks clear the status unless they find an update.
 */
internal fun checkForAppUpdate(
    profileModel: MobileProfileViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    checkingUpdate: MutableState<Boolean>,
    repo: DorrerixRepository,
    pendingUpdate: androidx.compose.runtime.MutableState<com.dorrerix.tv.data.api.AppUpdateInfo?>,
    manual: Boolean,
) {
    // This is a re-entrancy guard. It is set synchronously, before the coroutine starts, so a
    // second tap while a check is running returns at once.
    if (checkingUpdate.value) return
    checkingUpdate.value = true
    if (manual) profileModel.setUpdateStatus(true, "正在检查新版本…")
    scope.launch {
        val result = repo.getAppVersion("mobile")
        // Only one of this block and the exceptionOrNull block below acts, because a Result is
        // either a success or a failure.
        result.getOrNull()?.let { info ->
            val available = com.dorrerix.tv.update.AppUpdater.isUpdateAvailable(
                BuildConfig.VERSION_CODE,
                info,
                "mobile",
            )
            if (available) {
                val force = com.dorrerix.tv.update.AppUpdater.isForceUpdateRequired(
                    BuildConfig.VERSION_CODE,
                    info,
                )
                val ignoredCode = repo.preferences.getIgnoredUpdateCode()
                // An ignored version is skipped only on automatic, non-forced checks. For example,
                // if the stored code is 42 and the server returns 42 without forcing, the
                // automatic check clears the status. A manual check or a forced update still shows
                // the dialog.
                val ignored = !manual && !force &&
                    info.versionCode == ignoredCode
                if (!ignored) {
                    pendingUpdate.value = info
                    profileModel.setUpdateStatus(false, "发现新版本 v${info.versionName}")
                } else if (manual) {
                    profileModel.setUpdateStatus(false, "当前已是最新版本 v${BuildConfig.VERSION_NAME}")
                } else {
                    profileModel.setUpdateStatus(false, null)
                }
            } else if (manual) {
                profileModel.setUpdateStatus(false, "当前已是最新版本 v${BuildConfig.VERSION_NAME}")
            } else {
                profileModel.setUpdateStatus(false, null)
            }
        }
        result.exceptionOrNull()?.let { error ->
            if (manual) {
                // A 404 and a body that cannot be parsed both produce the same "endpoint not
                // enabled" message. Any other HTTP status falls back to the generic failure text.
                val message = when (error) {
                    is retrofit2.HttpException ->
                        if (error.code() == 404) "服务端暂未开启版本更新接口" else "检查更新失败，请稍后重试"
                    is kotlinx.serialization.SerializationException -> "服务端暂未开启版本更新接口"
                    is java.io.IOException -> "网络连接失败，请稍后重试"
                    else -> "检查更新失败，请稍后重试"
                }
                profileModel.setUpdateStatus(false, message)
            } else {
                // Automatic failures are silent; they only clear the status.
                profileModel.setUpdateStatus(false, null)
            }
        }
        // The busy flag is reset after either branch, which allows the next check to start.
        checkingUpdate.value = false
    }
}

/**
 * The back stack is popped to the start destination, and the popped tabs' state is saved. Because
 * of this, the stack holds at most the start tab plus one other. For example, home → category →
 * search leaves home → search, so Back from search returns to home. restoreState brings back a
 * tab's saved screens, and launchSingleTop stops a reselected tab from stacking a duplicate.
 */
internal fun switchTab(nav: NavHostController, route: String) {
    nav.navigate(route) {
        launchSingleTop = true
        restoreState = true
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
    }
}

/**
 * The model starts loading before the route changes, so the detail screen already has a request in
 * progress when it appears. The id goes in the path, while doubanId and title go in the query
 * string.
 */
internal fun openDetail(model: MobileDetailViewModel, nav: NavHostController, id: Long, doubanId: String, title: String) {
    model.load(id, doubanId, title)
    val encodedTitle = urlEncode(title)
    val encodedDoubanId = urlEncode(doubanId)
    nav.navigate("detail/$id?doubanId=$encodedDoubanId&title=$encodedTitle")
}

/**
 * Like openDetail, this fills the model first. It loads straight from the VOD item rather than by
 * content id.
 */
internal fun openVodDetail(model: MobileDetailViewModel, nav: NavHostController, info: com.dorrerix.tv.data.api.VodSourceInfo, item: com.dorrerix.tv.data.api.VodDramaItem) {
    model.loadFromVodItem(info, item)
    val encodedTitle = urlEncode(item.name)
    val encodedDoubanId = urlEncode(item.doubanId)
    // contentId stays 0 for VOD-only items
    nav.navigate("detail/0?doubanId=$encodedDoubanId&title=$encodedTitle")
}

/**
 * This tries to start playback directly from a history entry. It falls back to the detail page,
 * with an empty doubanId, when the entry lacks a source key or vod id, when the detail fetch
 * fails, or when the fetched detail has no episodes.
 */
internal fun resumeHistory(
    scope: kotlinx.coroutines.CoroutineScope,
    repo: DorrerixRepository,
    nav: NavHostController,
    activePlayback: androidx.compose.runtime.MutableState<MobilePlaybackRequest?>,
    detailModel: MobileDetailViewModel,
    item: WatchHistoryItem,
) {
    scope.launch {
        // Try to resume directly via VOD
        if (item.sourceKey.isBlank() || item.vodId.isBlank()) {
            openDetail(detailModel, nav, item.contentId, "", item.title)
            return@launch
        }
        val detail = repo.getVodDetail(
            sourceKey = item.sourceKey,
            vodId = item.vodId,
            vodName = item.title,
        ).getOrNull()
        if (detail == null || detail.episodes.isEmpty()) {
            // Fallback to detail page
            openDetail(detailModel, nav, item.contentId, "", item.title)
            return@launch
        }
        // The non-empty check above keeps lastIndex at 0 or more. An empty list would give the
        // range 0..-1, and coerceIn throws on that. For example, with 5 episodes a saved episode 7
        // becomes 4, and -1 becomes 0.
        val safeEpisode = item.episode.coerceIn(0, detail.episodes.lastIndex)
        // progress is scaled by 1000 to milliseconds, so 93.5 becomes 93500. A non-numeric vodId
        // becomes 0, and a blank source name falls back to the source key.
        activePlayback.value = MobilePlaybackRequest(
            film = com.dorrerix.tv.data.api.FilmCard(
                id = item.contentId,
                title = item.title,
                backdrop = item.cover,
                poster = item.cover,
            ),
            episodes = detail.episodes,
            episodeIndex = safeEpisode,
            startPositionMs = (item.progress * 1000.0).toLong(),
            matches = listOf(
                com.dorrerix.tv.data.api.VodMatchResult(
                    sourceKey = item.sourceKey,
                    sourceName = item.sourceName.ifBlank { item.sourceKey },
                    vodId = item.vodId.toLongOrNull() ?: 0,
                    vodName = item.title,
                ),
            ),
            activeSourceIndex = 0,
        )
        // The route changes only after activePlayback is set, so the player route can read the
        // request when it opens.
        nav.navigate("player")
    }
}

/**
 * This uses form encoding, so a space becomes '+' and non-ASCII text becomes percent-escaped UTF-8
 * bytes.
 */
private fun urlEncode(value: String): String = java.net.URLEncoder.encode(value, "UTF-8")
