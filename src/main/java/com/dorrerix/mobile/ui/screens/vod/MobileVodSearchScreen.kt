package com.dorrerix.mobile.ui.screens.vod

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorrerix.mobile.ui.screens.search.MobileSearchScreen
import com.dorrerix.mobile.ui.screens.search.MobileSearchTab
import com.dorrerix.mobile.ui.screens.search.MobileSearchViewModel
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.repository.DorrerixRepository

/**
 * The vod-search/{keyword} route: the search screen held on its 全部资源 tab, searching every VOD
 * source for the route's keyword. The keyword is searched once, when the view model is made, and
 * is not written to the search history, since the user did not type it here.
 */
@Composable
fun MobileVodSearchScreen(
    repository: DorrerixRepository,
    keyword: String,
    onBack: () -> Unit,
    onOpenDetail: (VodSourceInfo, VodDramaItem) -> Unit,
) {
    val model = viewModel {
        MobileSearchViewModel(repository).apply {
            updateInput(keyword)
            selectTab(MobileSearchTab.ALL_RESOURCES)
        }
    }
    val state by model.uiState.collectAsStateWithLifecycle()
    BackHandler(onBack = onBack)
    // Tab changes are ignored, so the screen stays on the tab this route stands for and never
    // shows site films, which it has nowhere to open.
    MobileSearchScreen(
        state = state,
        onInputChange = model::updateInput,
        onSubmit = model::submit,
        onSelectTab = {},
        onClearHistory = model::clearHistory,
        onLoadMore = model::loadMore,
        onOpenDetail = {},
        onOpenVodItem = onOpenDetail,
    )
}
