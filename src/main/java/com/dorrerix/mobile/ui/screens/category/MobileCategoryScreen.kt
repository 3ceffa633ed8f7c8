/*
 * Renders a filterable, paginated film grid for one category: a channel chip strip, collapsible
 * filter rows, a total count, and a three-column grid of film cards. State comes in whole as
 * MobileCategoryUiState, and every user action goes back out through a callback, so the caller
 * owns all loading and filter logic. Two effects connect the grid to that state. One resets
 * scrolling when the channel or a filter changes. The other watches the last visible grid index
 * and requests the next page near the end. FilterChipRow draws each string-based filter as a row
 * of selectable chips.
 */
package com.dorrerix.mobile.ui.screens.category

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrerix.mobile.ui.components.MobileFilmCard
import com.dorrerix.mobile.ui.components.MobileGlassChip
import com.dorrerix.mobile.ui.components.MobileLoadingBox
import com.dorrerix.mobile.ui.components.MobileOutlineButton
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The body switches between three layouts: a loading box while state.loading is set, an empty or
 * error panel with a reset button when there are no items, and otherwise the grid, which also gets
 * a footer while state.loadingMore is set.
 */
@Composable
fun MobileCategoryScreen(
    state: MobileCategoryUiState,
    onSelectChannel: (String) -> Unit,
    onSelectGenre: (String) -> Unit,
    onSelectRegion: (String) -> Unit,
    onSelectYear: (String) -> Unit,
    onSelectSort: (String) -> Unit,
    onResetFilters: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenDetail: (FilmCard) -> Unit,
) {
    // Starts expanded and is held with plain remember, so it returns to shown whenever this
    // composable leaves and re-enters composition.
    var showFilters by remember { mutableStateOf(true) }
    // Remembered outside the when branches, so the scroll position survives while the loading box
    // temporarily replaces the grid.
    val gridState = rememberLazyGridState()

    // Keyed on the channel path and the four filter values, so any new selection jumps back to the
    // first card instead of keeping an offset from the previous result set.
    LaunchedEffect(state.activeChannelPath, state.genre, state.region, state.year, state.sort) {
        gridState.scrollToItem(0)
    }

    // Restarting on these keys re-runs collect with fresh state values. snapshotFlow emits the
    // current index right away, so if the list is still short after a page arrives, the next page
    // is requested without waiting for another scroll.
    LaunchedEffect(
        gridState,
        state.items.size,
        state.hasMore,
        state.loading,
        state.loadingMore,
    ) {
        // The footer item sits at index items.size, so it also counts as visible. With no visible
        // items the value is -1, and since -1 >= 0 - 4, an empty list with hasMore set and neither
        // loading flag set also requests a page.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (lastVisible >= state.items.size - 4 && state.hasMore && !state.loading && !state.loadingMore) {
                    // Fires within the last four cards. For example, with 30 items (indices 0 to
                    // 29), reaching index 26 calls onLoadMore, provided hasMore is true and no
                    // load is in flight.
                    onLoadMore()
                }
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LiquidGlassBrushes.ambientBackground)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LazyRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Duplicate keys make a lazy layout throw, so channels with a blank path fall back
                // to their title to stay unique.
                items(
                    items = state.channels,
                    key = { it.path.ifBlank { it.title } },
                ) { channel ->
                    val selected = channel.path == state.activeChannelPath
                    MobileGlassChip(
                        text = channel.title,
                        selected = selected,
                        onClick = { onSelectChannel(channel.path) },
                    )
                }
            }
            // Only toggles local visibility; the filter values themselves are kept in state even
            // while the panel is hidden.
            IconButton(onClick = { showFilters = !showFilters }) {
                Icon(
                    imageVector = Icons.Rounded.FilterList,
                    contentDescription = "筛选",
                    tint = if (showFilters) DorrerixColors.goldPrimary else DorrerixColors.textSecondary,
                )
            }
        }

        AnimatedVisibility(visible = showFilters) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Sub-categories of the active channel take precedence over the preset genres.
                val genreOptions = remember(state.activeChannel, state.presets.genres) {
                    // An active channel whose subCategories list is null or empty also falls back
                    // to the preset genres, so the row disappears only when both are empty.
                    state.activeChannel?.subCategories?.map { it.title }?.takeIf { it.isNotEmpty() }
                        ?: state.presets.genres
                }
                // Each filter row is omitted entirely when it has no options, rather than showing
                // an empty strip.
                if (genreOptions.isNotEmpty()) {
                    FilterChipRow(
                        options = genreOptions,
                        selected = state.genre.ifBlank { "全部" },
                        onSelect = onSelectGenre,
                    )
                }
                if (state.presets.regions.isNotEmpty()) {
                    FilterChipRow(
                        options = state.presets.regions,
                        selected = state.region.ifBlank { "全部" },
                        onSelect = onSelectRegion,
                    )
                }
                if (state.presets.years.isNotEmpty()) {
                    FilterChipRow(
                        options = state.presets.years,
                        selected = state.year.ifBlank { "全部" },
                        onSelect = onSelectYear,
                    )
                }
                // Unlike the string rows, sorts carry a label and a value, and selection compares
                // the raw value with state.sort, so there is no 全部 fallback here.
                if (state.presets.sorts.isNotEmpty()) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // A blank sort value is keyed as "default" so the lazy key is never empty.
                        items(
                            items = state.presets.sorts,
                            key = { it.value.ifBlank { "default" } },
                        ) { sort ->
                            MobileGlassChip(
                                text = sort.label,
                                selected = sort.value == state.sort,
                                onClick = { onSelectSort(sort.value) },
                            )
                        }
                    }
                }
            }
        }

        // Hidden during a full load so a stale count from the previous filter set is not shown
        // over the spinner.
        if (state.total > 0L && !state.loading) {
            Text(
                text = "共 ${state.total} 部影片",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = DorrerixColors.textMuted,
                fontSize = 12.sp,
            )
        }

        when {
            state.loading -> MobileLoadingBox()

            state.items.isEmpty() -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // An error message, when present, replaces the empty-result text. An error
                    // while items already exist falls through to the grid instead.
                    Text(
                        text = state.error ?: "当前筛选条件下暂无影片",
                        color = DorrerixColors.textMuted,
                        fontSize = 14.sp,
                    )
                    MobileOutlineButton(
                        text = "重置筛选",
                        icon = Icons.Rounded.Refresh,
                        onClick = onResetFilters,
                    )
                }
            }

            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Films with a positive id are keyed "id:<id>". Otherwise the key is built from
                // doubanId and title, for example "123:Title". The "id:" prefix keeps the two
                // forms from colliding.
                items(
                    items = state.items,
                    key = { film -> if (film.id > 0L) "id:${film.id}" else "${film.doubanId}:${film.title}" },
                ) { film ->
                    MobileFilmCard(film = film, onClick = { onOpenDetail(film) })
                }
                if (state.loadingMore) {
                    // maxLineSpan makes the footer cover all three columns, so it sits on its own
                    // row under the last cards.
                    item(key = "footer", span = { GridItemSpan(maxLineSpan) }) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "正在加载更多…",
                                color = DorrerixColors.textMuted,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Selection is a plain string match against the option text, so callers pass 全部 for a blank value
 * to highlight that chip. Each option is its own lazy key, so the options list must not contain
 * duplicates.
 */
@Composable
private fun FilterChipRow(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(
            items = options,
            key = { it },
        ) { option ->
            MobileGlassChip(
                text = option,
                selected = option == selected,
                onClick = { onSelect(option) },
            )
        }
    }
}
