/*
 * Renders a two-tab search screen entirely from a MobileSearchUiState and passes every user action
 * back through callbacks, so nothing here changes the state itself. The top holds a query field
 * with a submit button and a row of tab chips. Below them, the body depends on the query and the
 * active tab. The site tab shows a three-column grid that asks for more pages from its scroll
 * position. The all-resources tab shows one horizontal row per source group, with a progress bar
 * while sources are still reporting.
 */
package com.dorrerix.mobile.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrerix.mobile.ui.components.MobileGlassChip
import com.dorrerix.mobile.ui.components.MobileGoldButton
import com.dorrerix.mobile.ui.components.MobileLoadingBox
import com.dorrerix.mobile.ui.components.MobileOutlineButton
import com.dorrerix.mobile.ui.components.MobilePosterCard
import com.dorrerix.mobile.ui.components.toMobileFilmCard
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.liquidGlassPanel
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The caller owns all data, and this composable remembers only UI objects: the keyboard
 * controller, the grid scroll state, the filtered group list and one list state per source row.
 * onSubmit(null) means "submit the current query", while onSubmit(item) submits a history entry
 * directly. Typing does not search by itself; it only reports the new text through onInputChange.
 */
@Composable
fun MobileSearchScreen(
    state: MobileSearchUiState,
    onInputChange: (String) -> Unit,
    onSubmit: (String?) -> Unit,
    onSelectTab: (MobileSearchTab) -> Unit,
    onClearHistory: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenDetail: (FilmCard) -> Unit,
    onOpenVodItem: (VodSourceInfo, VodDramaItem) -> Unit,
) {
    // The controller can be null when no soft keyboard is available, so every hide call goes
    // through ?. and simply skips hiding in that case.
    val keyboard = LocalSoftwareKeyboardController.current
    // This is created above the branching body so the paging effect and the site grid share one
    // instance. Because it is remembered, the scroll position survives recomposition while the
    // grid stays in the composition.
    val gridState = rememberLazyGridState()
    // Watches the last visible grid index to request the next page.
    LaunchedEffect(gridState, state.activeTab, state.results.size, state.hasMore, state.loading, state.loadingMore) {
        // The effect keys cover every state field read in the condition below, so the collector
        // restarts with fresh values whenever one of them changes; the lambda would otherwise keep
        // reading the state captured at launch. snapshotFlow re-reads the layout after each pass
        // and reports -1 when nothing is laid out. distinctUntilChanged then emits only when the
        // last visible index actually moves.
        snapshotFlow {
            gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (
                    state.activeTab == MobileSearchTab.SITE &&
                    state.hasMore &&
                    !state.loading &&
                    !state.loadingMore &&
                    lastVisibleIndex >= state.results.size - 4
                ) {
                    // The threshold is the last four items: with 30 results it fires once index 26
                    // or later is visible. A restart emits the current index at once, so when
                    // loadingMore returns to false while the user is still near the end, the next
                    // page is requested without any further scrolling.
                    onLoadMore()
                }
            }
    }

    // The root column fills the screen over the ambient background and pads below the status bar,
    // so the search row starts beneath the system UI.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LiquidGlassBrushes.ambientBackground)
            .statusBarsPadding(),
    ) {
        // The weighted field takes whatever width remains after the fixed-size submit button and
        // the 8dp gap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This is the field's 44dp glass container, holding the icon, the text area and the
            // optional clear button in one row.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .liquidGlassPanel(DorrerixDimens.corner2Px, true)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.Search,
                    contentDescription = null,
                    tint = DorrerixColors.textMuted,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The hint is drawn in the same Box behind the BasicTextField and only while
                    // the query is empty. It acts as the placeholder, since BasicTextField draws
                    // none of its own.
                    if (state.query.isEmpty()) {
                        Text(
                            "搜索片名、演员或关键词…",
                            color = DorrerixColors.textMuted,
                            fontSize = 14.sp,
                        )
                    }
                    // The field is fully controlled: it shows state.query and sends each edit to
                    // onInputChange, so it shows only what the caller stores back. The IME Search
                    // action hides the keyboard before submitting the current query.
                    BasicTextField(
                        value = state.query,
                        onValueChange = onInputChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(
                            color = DorrerixColors.textPrimary,
                            fontSize = 15.sp,
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            keyboard?.hide()
                            onSubmit(null)
                        }),
                        singleLine = true,
                        cursorBrush = SolidColor(DorrerixColors.goldPrimary),
                    )
                }
                // This button appears only when there is text. It empties the query through
                // onInputChange, which sends the body back to the history view below.
                if (state.query.isNotEmpty()) {
                    IconButton(
                        onClick = { onInputChange("") },
                        modifier = Modifier.size(28.dp),
                        content = MobileSearchSharedContent.clearQueryIcon,
                    )
                }
            }

            // This runs the same steps as the IME Search action, hiding the keyboard and then
            // submitting the current query.
            MobileGoldButton(
                text = "搜索",
                onClick = {
                    keyboard?.hide()
                    onSubmit(null)
                },
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A count is appended only when the query is not blank and the total is positive; for
            // example, a total of 12 adds "(12)", while zero or a blank query leaves the bare
            // label.
            val siteLabel = if (state.query.isNotBlank() && state.total > 0) {
                "站内搜索 (${state.total})"
            } else {
                "站内搜索"
            }
            // This follows the same rule as the site label but uses allResourcesTotalItems, so
            // each tab shows its own count.
            val allLabel = if (state.query.isNotBlank() && state.allResourcesTotalItems > 0) {
                "全部资源 (${state.allResourcesTotalItems})"
            } else {
                "全部资源"
            }
            MobileGlassChip(
                text = siteLabel,
                selected = state.activeTab == MobileSearchTab.SITE,
                onClick = { onSelectTab(MobileSearchTab.SITE) },
            )
            MobileGlassChip(
                text = allLabel,
                selected = state.activeTab == MobileSearchTab.ALL_RESOURCES,
                onClick = { onSelectTab(MobileSearchTab.ALL_RESOURCES) },
            )
        }

        when {
            // A blank or whitespace-only query takes priority over the active tab. Either tab then
            // shows history or a hint, and any results still held in state are not drawn.
            state.query.isBlank() -> {
                if (state.searchHistory.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "最近搜索",
                                Modifier.weight(1f),
                                color = DorrerixColors.textSecondary,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            IconButton(
                                onClick = onClearHistory,
                                modifier = Modifier.size(28.dp),
                                content = MobileSearchSharedContent.clearHistoryIcon,
                            )
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each history entry is keyed by its own text, so entries must be
                            // distinct, because a lazy list rejects duplicate keys at runtime.
                            // Tapping an entry submits that text itself rather than the current
                            // field contents.
                            items(state.searchHistory, key = { it }) { item ->
                                MobileGlassChip(
                                    text = item,
                                    selected = false,
                                    onClick = {
                                        keyboard?.hide()
                                        onSubmit(item)
                                    },
                                )
                            }
                        }
                    }
                } else {
                    // When there is no history, a centred hint describing both search scopes takes
                    // up the whole body.
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text(
                            "支持站内片库与全部外部资源站聚合检索",
                            color = DorrerixColors.textMuted,
                            fontSize = 13.5.sp,
                        )
                    }
                }
            }

            state.activeTab == MobileSearchTab.SITE -> {
                when {
                    // Only the initial load replaces the body with a spinner. Later pages use
                    // loadingMore, which keeps the grid and appends a spinner row instead.
                    state.loading -> MobileLoadingBox()
                    // An empty result list shows state.error when it is set and otherwise a
                    // default message, plus a button that moves the user to the all-resources tab.
                    state.results.isEmpty() -> Box(
                        Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                state.error ?: "站内暂无匹配结果",
                                color = DorrerixColors.textMuted,
                                fontSize = 14.sp,
                            )
                            MobileOutlineButton(
                                text = "切换「全部资源」检索",
                                compact = true,
                                onClick = { onSelectTab(MobileSearchTab.ALL_RESOURCES) },
                            )
                        }
                    }
                    else -> {
                        // This grid uses the shared gridState, which lets the paging effect above
                        // see its visible items.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(3),
                            state = gridState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(
                                items = state.results,
                                key = { if (it.id > 0) "id:${it.id}" else "${it.doubanId}:${it.title}" },
                            ) { film ->
                                MobilePosterCard(
                                    film = film,
                                    onClick = { onOpenDetail(film) },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            // A full-width spinner row is appended while the next page loads. Its
                            // key "more" has no colon, so it cannot match either result key form.
                            if (state.loadingMore) {
                                item(
                                    key = "more",
                                    span = { GridItemSpan(maxLineSpan) },
                                    content = MobileSearchSharedContent.loadingMoreItem,
                                )
                            }
                        }
                    }
                }
            }

            else -> {
                // Groups that have finished loading with no items are dropped, while groups still
                // loading stay visible so their row spinner shows. The list is recomputed only
                // when sourceGroups changes identity.
                val visibleGroups = remember(state.sourceGroups) {
                    state.sourceGroups.filterNot { it.items.isEmpty() && !it.loading }
                }
                when {
                    // The whole-body spinner shows only until at least one group is visible; after
                    // that, the group list takes over even while loading goes on.
                    state.allResourcesLoading && visibleGroups.isEmpty() -> MobileLoadingBox()
                    // The empty message appears only after all loading has ended with zero items
                    // in total. allResourcesError, when set, is shown instead of the default
                    // message that quotes the query.
                    !state.allResourcesLoading && state.allResourcesTotalItems == 0 -> Box(
                        Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        Alignment.Center,
                    ) {
                        Text(
                            state.allResourcesError ?: "各资源站均未找到与「${state.query}」相关内容",
                            color = DorrerixColors.textMuted,
                            fontSize = 14.sp,
                        )
                    }
                    else -> {
                        Column(Modifier.fillMaxSize()) {
                            // The bar appears only while loading and while the source count is
                            // positive, which also keeps the division below from dividing by zero.
                            // The completed fraction is clamped to 0.08..1, so 0 of 12 still shows
                            // a sliver, and 6 of 12 fills half the width.
                            if (state.allResourcesLoading && state.allResourcesTotalSources > 0) {
                                val progress = (
                                    state.allResourcesCompleted.toFloat() /
                                        state.allResourcesTotalSources.toFloat()
                                    ).coerceIn(0.08f, 1f)
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(
                                            horizontal = 16.dp,
                                            vertical = 6.dp,
                                        )
                                        .height(2.dp)
                                        .background(DorrerixColors.glassBase),
                                ) {
                                    Box(
                                        Modifier
                                            .fillMaxWidth(fraction = progress)
                                            .fillMaxHeight()
                                            .background(DorrerixColors.goldPrimary),
                                    )
                                }
                            }
                            // There is one vertical entry per visible group, keyed by source key,
                            // so each source key must be unique among the groups.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(vertical = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(18.dp),
                            ) {
                                itemsIndexed(visibleGroups, key = { _, grp -> grp.source.key }) { _, group ->
                                    Column(verticalArrangement = Arrangement.spacedBy(DorrerixDimens.space8)) {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = DorrerixDimens.spaceLG),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Text(
                                                text = group.source.name,
                                                modifier = Modifier.weight(1f),
                                                color = DorrerixColors.textSecondary,
                                                fontSize = 13.5.sp,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                            // The count is of the items the source returned,
                                            // which can be more than the 20 cards the row renders.
                                            if (group.items.isNotEmpty()) {
                                                Text(
                                                    text = "${group.items.size} 条",
                                                    color = DorrerixColors.textMuted,
                                                    fontSize = 12.5.sp,
                                                )
                                            }
                                        }
                                        // Because this is called inside the item content, each
                                        // source row gets its own remembered horizontal scroll
                                        // position for as long as that item stays composed.
                                        val itemListState = rememberLazyListState()
                                        LazyRow(
                                            state = itemListState,
                                            contentPadding = PaddingValues(horizontal = DorrerixDimens.spaceLG),
                                            horizontalArrangement = Arrangement.spacedBy(DorrerixDimens.spaceMD),
                                        ) {
                                            // Each row renders at most the first 20 items. Keys
                                            // are unique within a row only if the item ids are.
                                            // Each item shows as a film card, converted once.
                                            items(group.items.take(20), key = { "${group.source.key}:${it.id}" }) { drama ->
                                                MobilePosterCard(
                                                    film = remember(drama) { drama.toMobileFilmCard() },
                                                    onClick = { onOpenVodItem(group.source, drama) },
                                                    modifier = Modifier.width(DorrerixDimens.carouselCardWidth),
                                                )
                                            }
                                            // A spinner cell shows only while this source is
                                            // loading and has nothing yet; it disappears once any
                                            // item arrives.
                                            if (group.loading && group.items.isEmpty()) {
                                                item { MobileLoadingBox() }
                                            }
                                        }
                                        // The error text appears only for a source with no items,
                                        // so a source that returned items and also an error shows
                                        // just its items.
                                        if (group.error != null && group.items.isEmpty()) {
                                            Text(
                                                text = group.error,
                                                color = DorrerixColors.textMuted,
                                                fontSize = 12.sp,
                                                modifier = Modifier.padding(horizontal = DorrerixDimens.spaceLG),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
