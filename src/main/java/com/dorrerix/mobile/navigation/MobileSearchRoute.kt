/*
 * Renders the search destination by collecting the state of searchVm into MobileSearchScreen and
 * sending input, submit, tab, history-clear and paging events to searchVm. There are two ways to
 * open an entry, both using detailVm and navController. A film card goes to openDetail with its
 * id, doubanId and title. A VOD item goes to openVodDetail together with the source it came from.
 * This route starts no load of its own, so results change only in response to events from the
 * screen.
 */
package com.dorrerix.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrerix.mobile.ui.screens.detail.MobileDetailViewModel
import com.dorrerix.mobile.ui.screens.search.MobileSearchScreen
import com.dorrerix.mobile.ui.screens.search.MobileSearchTab
import com.dorrerix.mobile.ui.screens.search.MobileSearchViewModel
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo

internal class MobileSearchRoute(
    private val searchVm: MobileSearchViewModel,
    private val detailVm: MobileDetailViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Collection runs only while the lifecycle is at least STARTED.
        val state by searchVm.uiState.collectAsStateWithLifecycle()
        MobileSearchScreen(
            state = state,
            onInputChange = remember(searchVm) { { value: String -> searchVm.updateInput(value) } },
            onSubmit = remember(searchVm) { { value: String? -> searchVm.submit(value) } },
            onSelectTab = remember(searchVm) { { tab: MobileSearchTab -> searchVm.selectTab(tab) } },
            onClearHistory = remember(searchVm) { { searchVm.clearHistory() } },
            onLoadMore = remember(searchVm) { { searchVm.loadMore() } },
            onOpenDetail = remember(detailVm, navController) {
                { film: FilmCard ->
                    openDetail(detailVm, navController, film.id, film.doubanId, film.title)
                }
            },
            onOpenVodItem = remember(detailVm, navController) {
                { src: VodSourceInfo, item: VodDramaItem ->
                    openVodDetail(detailVm, navController, src, item)
                }
            },
        )
    }
}
