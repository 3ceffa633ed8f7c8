/*
 * Builds the detail route's screen and turns its play actions into a MobilePlaybackRequest. Both
 * play paths put the chosen source first and order the other sources behind it as fallbacks, so
 * activeSourceIndex is always 0. They write the request into the shared activePlayback state
 * before navigating to "player", so the request is already set when that destination is pushed.
 * Back pops the stack, and related items go through openDetail with the same view model and
 * controller.
 */
package com.dorrerix.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrerix.mobile.ui.screens.detail.MobileDetailScreen
import com.dorrerix.mobile.ui.screens.detail.MobileDetailViewModel
import com.dorrerix.mobile.ui.screens.player.MobilePlaybackRequest

/**
 * The class keeps no state of its own; activePlayback is a MutableState passed in from outside,
 * and ProfileRouteContent writes the same kind of request into its own copy.
 */
internal class DetailRouteContent(
    private val detailVm: MobileDetailViewModel,
    private val navController: NavHostController,
    private val activePlayback: MutableState<MobilePlaybackRequest?>,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
        // state.value inside a callback holds the last value collected, not a fresh read of the
        // flow.
        val state = detailVm.uiState.collectAsStateWithLifecycle()
        // onPlayEpisode builds the same ordering from state.value, but currentMatch may be null:
        // listOfNotNull then adds nothing, and index 0 becomes whichever match comes first after
        // the filter, e.g. [A, B] stays [A, B].
        MobileDetailScreen(
            state = state.value,
            onBack = { navController.popBackStack() },
            onSelectSource = { detailVm.selectSource(it) },
            onSelectVodItem = { detailVm.selectVodItem(it) },
            onToggleFavorite = { detailVm.toggleFavorite() },
            onQuickPlay = {
                detailVm.playBestAvailable { film, currentMatch, episodes, episodeIndex, startPositionMs ->
                    val matches = detailVm.uiState.value.matches
                    // The chosen source goes first, the other sources follow as fallbacks
                    val otherMatches = matches.filter { it.sourceKey != currentMatch.sourceKey }
                    // The chosen match sits at index 0, which is why activeSourceIndex is 0. For
                    // matches [A, B, C] with B current, the list becomes [B, A, C]. Any other
                    // entry with B's sourceKey is dropped.
                    val allMatches = listOf(currentMatch) + otherMatches
                    // Related items fall back to an empty list while detail is still null, so the
                    // request never carries a null list.
                    val related = detailVm.uiState.value.detail?.related ?: emptyList()
                    // This assignment must come before navigate, or the player destination would
                    // be pushed while activePlayback still holds the previous request or null.
                    activePlayback.value =
                        MobilePlaybackRequest(
                            film = film,
                            matches = allMatches,
                            activeSourceIndex = 0,
                            episodes = episodes,
                            episodeIndex = episodeIndex,
                            startPositionMs = startPositionMs,
                            related = related,
                        )
                    // This callback reads detailVm.uiState at the moment it fires, not the state
                    // snapshot captured during composition.
                    navController.navigate("player")
                }
            },
            onPlayEpisode = { film, currentMatch, episodes, episodeIndex, startPositionMs ->
                val matches = state.value.matches
                val otherMatches = matches.filter { it.sourceKey != currentMatch?.sourceKey }
                val allMatches = listOfNotNull(currentMatch) + otherMatches
                    val related = state.value.detail?.related ?: emptyList()
                    activePlayback.value =
                        MobilePlaybackRequest(
                            film = film,
                            matches = allMatches,
                            activeSourceIndex = 0,
                            episodes = episodes,
                            episodeIndex = episodeIndex,
                            startPositionMs = startPositionMs,
                            related = related,
                        )
                navController.navigate("player")
            },
            onOpenRelated = { openDetail(detailVm, navController, it.id, it.doubanId, it.title) },
        )
    }
}
