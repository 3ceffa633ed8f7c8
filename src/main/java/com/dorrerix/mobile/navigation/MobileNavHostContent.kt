/*
 * Builds the app's navigation graph, mapping each route string to its screen and handing every
 * screen the shared view models, repository and scope it receives. Screens move between one
 * another through the single navController, so any route string built elsewhere has to match a
 * pattern registered here. Playback is passed through shared state rather than route arguments:
 * the home, profile and detail routes are handed activePlayback, and the player route reads it
 * when shown. The update flags are owned by the caller and only passed on to the profile route.
 */
package com.dorrerix.mobile.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.dorrerix.mobile.DorrerixMobileApp
import com.dorrerix.mobile.ui.screens.category.MobileCategoryViewModel
import com.dorrerix.mobile.ui.screens.detail.MobileDetailViewModel
import com.dorrerix.mobile.ui.screens.home.MobileHomeViewModel
import com.dorrerix.mobile.ui.screens.player.MobilePlaybackRequest
import com.dorrerix.mobile.ui.screens.player.MobilePlayerScreen
import com.dorrerix.mobile.ui.screens.profile.MobileProfileViewModel
import com.dorrerix.mobile.ui.screens.search.MobileSearchViewModel
import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.data.repository.DorrerixRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Every dependency arrives as a parameter, so all destinations share the same instances and none
 * are created or held by the graph itself.
 */
@Composable
fun MobileNavHostContent(
    innerPadding: PaddingValues,
    navController: NavHostController,
    homeVm: MobileHomeViewModel,
    categoryVm: MobileCategoryViewModel,
    detailVm: MobileDetailViewModel,
    scope: CoroutineScope,
    repository: DorrerixRepository,
    searchVm: MobileSearchViewModel,
    profileVm: MobileProfileViewModel,
    app: DorrerixMobileApp,
    activePlayback: MutableState<MobilePlaybackRequest?>,
    checkingUpdate: MutableState<Boolean>,
    pendingUpdate: MutableState<AppUpdateInfo?>,
) {
    // The outer innerPadding is applied once around the whole host, so every destination is inset
    // by it without adding it again.
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
    ) {
        composable("home") {
            // The route helper returns a content lambda, which is invoked here with the animated
            // scope and back-stack entry so it renders as this destination; the other routes
            // follow the same pattern.
            MobileHomeRoute(
                homeVm = homeVm,
                navController = navController,
                categoryVm = categoryVm,
                detailVm = detailVm,
                scope = scope,
                repository = repository,
                activePlayback = activePlayback,
            )(this, it)
        }
        composable("category") {
            MobileCategoryRoute(
                categoryVm = categoryVm,
                detailVm = detailVm,
                navController = navController,
            )(this, it)
        }
        composable("search") {
            MobileSearchRoute(
                searchVm = searchVm,
                detailVm = detailVm,
                navController = navController,
            )(this, it)
        }
        // The keyword placeholder has no declared argument, so it arrives as a string, and orEmpty
        // turns a missing value into an empty keyword.
        composable("vod-search/{keyword}") { entry ->
            com.dorrerix.mobile.ui.screens.vod.MobileVodSearchScreen(
                repository = repository,
                keyword = entry.arguments?.getString("keyword").orEmpty(),
                onBack = { navController.popBackStack() },
                onOpenDetail = { info, item -> openVodDetail(detailVm, navController, info, item) },
            )
        }
        composable("profile") {
            // The update flags go in as the shared states, so the check started here and the
            // dialog drawn by the nav host read and clear the same values.
            ProfileRouteContent(
                profileVm = profileVm,
                homeVm = homeVm,
                scope = scope,
                repository = repository,
                navController = navController,
                detailVm = detailVm,
                checkingUpdate = checkingUpdate,
                pendingUpdate = pendingUpdate,
                activePlayback = activePlayback,
            )(this, it)
        }
        // The id is a required Long path segment, while doubanId and title are optional query
        // parameters; navigating to detail/42, for example, gives id 42 with both strings empty.
        composable(
            route = "detail/{id}?doubanId={doubanId}&title={title}",
            arguments = listOf(
                navArgument("id") { type = NavType.LongType },
                navArgument("doubanId") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("title") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
        ) {
            DetailRouteContent(
                detailVm = detailVm,
                navController = navController,
                activePlayback = activePlayback,
            )(this, it)
        }
        // The request comes from activePlayback, not from the route, so this destination only
        // shows content after a request has been stored in that state.
        composable("player") {
            val request = activePlayback.value
            if (request == null) {
                // Nothing to play: leave the player screen.
                LaunchedEffect(Unit) { navController.popBackStack() }
            } else {
                // Both callbacks force a home reload before popping, so home data is fetched again
                // on return; a related item pops the player first, so its detail screen takes the
                // player's place on the back stack instead of stacking over it.
                MobilePlayerScreen(
                    request = request,
                    repository = repository,
                    okHttpClient = app.networkClient.mediaOkHttpClient,
                    onExit = {
                        homeVm.load(force = true)
                        navController.popBackStack()
                    },
                    onOpenRelated = { rec ->
                        homeVm.load(force = true)
                        navController.popBackStack()
                        openDetail(
                            model = detailVm,
                            nav = navController,
                            id = rec.id,
                            doubanId = rec.doubanId,
                            title = rec.title,
                        )
                    },
                )
            }
        }
    }
}
