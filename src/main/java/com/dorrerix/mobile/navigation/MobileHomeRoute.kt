/*
 * Connects the home tab to navigation: MobileHomeRoute is built with the home, category and detail
 * view models, the nav controller, a coroutine scope, the repository and the shared playback
 * request. Invoking it as a composable draws MobileHomeScreen from the home view model's state.
 * Each screen callback becomes either a view-model call or a navigation step. Film and history
 * taps are handed to openDetail and resumeHistory together with the held dependencies.
 */
package com.dorrerix.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrerix.mobile.ui.screens.category.MobileCategoryViewModel
import com.dorrerix.mobile.ui.screens.detail.MobileDetailViewModel
import com.dorrerix.mobile.ui.screens.home.MobileHomeScreen
import com.dorrerix.mobile.ui.screens.home.MobileHomeViewModel
import com.dorrerix.mobile.ui.screens.player.MobilePlaybackRequest
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.CoroutineScope

internal class MobileHomeRoute(
    private val homeVm: MobileHomeViewModel,
    private val navController: NavHostController,
    private val categoryVm: MobileCategoryViewModel,
    private val detailVm: MobileDetailViewModel,
    private val scope: CoroutineScope,
    private val repository: DorrerixRepository,
    private val activePlayback: MutableState<MobilePlaybackRequest?>,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Lifecycle-aware collection pauses while the screen is below the started state, so
        // recomposition follows only a visible home.
        val state by homeVm.uiState.collectAsStateWithLifecycle()
        MobileHomeScreen(
            state = state,
            onRefresh = { homeVm.load(isRefresh = true) },
            onOpenSearch = { navController.navigate("search") },
            // A channel chip opens 片库 on that channel, as the 片库 tab itself would open.
            onSelectChannel = { channel ->
                categoryVm.ensureLoaded(channel.path)
                switchTab(navController, "category")
            },
            onOpenDetail = { film -> openDetail(detailVm, navController, film.id, film.doubanId, film.title) },
            onResumeHistory = { item -> resumeHistory(scope, repository, navController, activePlayback, detailVm, item) },
        )
    }
}
