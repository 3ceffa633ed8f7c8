/*
 * Builds the profile route's screen and wires its actions to the profile, home and detail view
 * models. On entry it starts the profile load effect, and it reloads the home library whenever the
 * signed-in profile id changes. Actions that change the server or watch history refresh home with
 * load(true), while favorite deletions do not. The update check and history resume work through
 * the shared checkingUpdate, pendingUpdate and activePlayback states and the long-lived scope.
 */
package com.dorrerix.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrerix.mobile.ui.screens.detail.MobileDetailViewModel
import com.dorrerix.mobile.ui.screens.home.MobileHomeViewModel
import com.dorrerix.mobile.ui.screens.player.MobilePlaybackRequest
import com.dorrerix.mobile.ui.screens.profile.MobileProfileScreen
import com.dorrerix.mobile.ui.screens.profile.MobileProfileViewModel
import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.CoroutineScope

/**
 * scope comes from outside this composable, so work launched in it keeps running after the route
 * leaves composition.
 */
internal class ProfileRouteContent(
    private val profileVm: MobileProfileViewModel,
    private val homeVm: MobileHomeViewModel,
    private val scope: CoroutineScope,
    private val repository: DorrerixRepository,
    private val navController: NavHostController,
    private val detailVm: MobileDetailViewModel,
    private val checkingUpdate: MutableState<Boolean>,
    private val pendingUpdate: MutableState<AppUpdateInfo?>,
    private val activePlayback: MutableState<MobilePlaybackRequest?>,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Read inside the callbacks and effect keys, state.value reflects the last collected
        // profile state.
        val state = profileVm.uiState.collectAsStateWithLifecycle()
        // The Unit key runs this once each time the route enters composition. The effect's own
        // scope is passed in, so the load is cancelled when the route leaves.
        LaunchedEffect(Unit) { ProfileLoadEffect(profileVm)(this) }
        // Signing in or out changes whose history 首页's 继续观看 row shows.
        LaunchedEffect(state.value.profile?.id) { homeVm.loadLibrary() }
        // Deleting a history item or clearing history passes a completion callback that reloads
        // home. Saving the server URL does the same, while the two favorite actions pass none.
        MobileProfileScreen(
            state = state.value,
            onLogin = { email, password -> profileVm.login(email, password) },
            onLogout = { profileVm.logout() },
            onSaveServer = { url -> profileVm.saveServerUrl(url) { homeVm.load(true) } },
            onCheckUpdate = { checkForAppUpdate(profileVm, scope, checkingUpdate, repository, pendingUpdate, true) },
            onHistoryClick = { resumeHistory(scope, repository, navController, activePlayback, detailVm, it) },
            onFavoriteClick = { openDetail(detailVm, navController, it.id, it.doubanId, it.title) },
            onDeleteHistoryItem = { profileVm.deleteHistoryItem(it) { homeVm.load(true) } },
            onClearHistory = { profileVm.clearHistory { homeVm.load(true) } },
            onDeleteFavoriteItem = { profileVm.deleteFavoriteItem(it) },
            onClearFavorites = { profileVm.clearFavorites() },
        )
    }
}
