/*
 * Renders the category browsing destination by collecting the state of categoryVm into
 * MobileCategoryScreen. Each filter, reset and paging callback forwards to categoryVm. Opening a
 * film passes its id, doubanId and title to openDetail together with detailVm and navController.
 * Each time the destination enters composition, invoke asks categoryVm to ensure its data is
 * loaded.
 */
package com.dorrerix.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrerix.mobile.ui.screens.category.MobileCategoryScreen
import com.dorrerix.mobile.ui.screens.category.MobileCategoryViewModel
import com.dorrerix.mobile.ui.screens.detail.MobileDetailViewModel
import com.dorrerix.tv.data.api.FilmCard

internal class MobileCategoryRoute(
    private val categoryVm: MobileCategoryViewModel,
    private val detailVm: MobileDetailViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
        // updates pause while the screen is in the background.
        val state by categoryVm.uiState.collectAsStateWithLifecycle()
        // With Unit as the key, the effect runs once each time this destination enters composition
        // and is not restarted by recomposition.
        LaunchedEffect(Unit) {
            categoryVm.ensureLoaded()
        }
        // Each callback is remembered and keyed on the objects it captures, so the screen receives
        // the same lambda instances across recompositions and rebuilds them only when one of those
        // objects changes.
        MobileCategoryScreen(
            state = state,
            onSelectChannel = remember(categoryVm) { { value: String -> categoryVm.selectChannel(value) } },
            onSelectGenre = remember(categoryVm) { { value: String -> categoryVm.selectGenre(value) } },
            onSelectRegion = remember(categoryVm) { { value: String -> categoryVm.selectRegion(value) } },
            onSelectYear = remember(categoryVm) { { value: String -> categoryVm.selectYear(value) } },
            onSelectSort = remember(categoryVm) { { value: String -> categoryVm.selectSort(value) } },
            onResetFilters = remember(categoryVm) { { categoryVm.resetFilters() } },
            onLoadMore = remember(categoryVm) { { categoryVm.loadMore() } },
            onOpenDetail = remember(detailVm, navController) {
                { film: FilmCard ->
                    openDetail(detailVm, navController, film.id, film.doubanId, film.title)
                }
            },
        )
    }
}
