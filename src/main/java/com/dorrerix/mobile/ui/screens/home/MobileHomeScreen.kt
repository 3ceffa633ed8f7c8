/*
 * Builds the mobile home screen from a `MobileHomeUiState` and sends every user action back out
 * through the callbacks, so the screen keeps no data state of its own. The state picks one of
 * three bodies under a fixed top bar: a loading box, a full-screen error with a retry button, or a
 * pull-to-refresh list. That list holds the hero carousel, the live channel row, the
 * continue-watching row and the non-empty shelves. `MobileHeroPager` turns pages on its own from a
 * timer tied to the hero count, and `MobileHistoryCard` turns watch progress into the width of a
 * bar.
 */
package com.dorrerix.mobile.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorrerix.mobile.ui.components.MobileGoldButton
import com.dorrerix.mobile.ui.components.MobileLoadingBox
import com.dorrerix.mobile.ui.components.MobileOutlineButton
import com.dorrerix.mobile.ui.components.MobileSectionHeader
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.DorrerixLogo
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import kotlinx.coroutines.delay

/**
 * Needs the experimental Material 3 opt-in because it uses `PullToRefreshBox`. Refresh, search,
 * channel, detail and resume actions are only passed to children; the screen never loads or
 * changes data itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MobileHomeScreen(
    state: MobileHomeUiState,
    onRefresh: () -> Unit,
    onOpenSearch: () -> Unit,
    onSelectChannel: (TvChannel) -> Unit,
    onOpenDetail: (FilmCard) -> Unit,
    onResumeHistory: (WatchHistoryItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LiquidGlassBrushes.ambientBackground)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏：Logo + 搜索（刷新走下拉刷新）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DorrerixLogo()
            // The weighted spacer takes all free width, which pushes the search button to the far
            // end of the bar.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onOpenSearch) {
                Icon(Icons.Rounded.Search, contentDescription = "搜索")
            }
        }

        when {
            // Loading is checked first, so while `loading` is true only the loading box shows,
            // even if the state already holds data. A pull refresh uses `refreshing` instead, so
            // the list stays on screen during it.
            state.loading -> MobileLoadingBox()
            // The error page appears only when both hero and shelves are empty; channels and
            // continue-watching are not checked here. If either hero or shelves has content, the
            // error is not shown and the list renders instead.
            state.error != null && state.data.hero.isEmpty() && state.data.shelves.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The branch condition has already checked that `state.error` is not null,
                        // so it can be shown here as the message.
                        Text(state.error, color = DorrerixColors.textMuted, fontSize = 14.sp)
                        MobileOutlineButton(
                            text = "重新加载",
                            icon = Icons.Rounded.Refresh,
                            onClick = onRefresh,
                        )
                    }
                }
            }
            else -> {
                // 下拉释放 → 刷新首页
                PullToRefreshBox(
                    isRefreshing = state.refreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                // Empty shelves are dropped so no section header appears without cards. This same
                // filtered list goes to both `MobileHomeShelfItem` and `itemsIndexed`, so a given
                // index means the same shelf in both.
                val shelves = state.data.shelves.filter { it.items.isNotEmpty() }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Each fixed section gets a constant key, so the lazy list can keep its item
                    // state when sections before it appear or disappear.
                    if (state.data.hero.isNotEmpty()) {
                        item(key = "hero") {
                            MobileHeroPager(heroes = state.data.hero, onOpenDetail = onOpenDetail)
                        }
                    }
                    if (state.data.channels.isNotEmpty()) {
                        item(key = "channels") {
                            MobileSectionHeader("正在直播")
                            // Calls the value returned by `MobileChannelRowItem` with this item's
                            // scope as receiver, so the channel row is drawn inside the `channels`
                            // item under its header.
                            MobileChannelRowItem(state, onSelectChannel)(this)
                            Spacer(Modifier.height(16.dp))
                        }
                    }
                    if (state.data.continueWatching.isNotEmpty()) {
                        item(key = "continue") {
                            MobileSectionHeader("继续观看")
                            LazyRow(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                contentPadding = PaddingValues(horizontal = 0.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Keys come from the history item id, so ids in `continueWatching`
                                // must be unique; Compose rejects duplicate keys in one lazy
                                // layout.
                                items(
                                    state.data.continueWatching,
                                    key = { it.id },
                                ) { item ->
                                    MobileHistoryCard(item = item, onClick = { onResumeHistory(item) })
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                        }
                    }
                    // `Content` receives only an index, so `shelfItem` must be built from the same
                    // filtered `shelves` that `itemsIndexed` walks over.
                    val shelfItem = MobileHomeShelfItem(shelves, onOpenDetail)
                    // A shelf with a blank id is keyed by its title instead. Two such shelves with
                    // the same title would produce a duplicate key.
                    itemsIndexed(
                        items = shelves,
                        key = { _, shelf -> shelf.id.ifBlank { shelf.title } },
                    ) { index, _ ->
                        with(shelfItem) { Content(index) }
                    }
                }
                }
            }
        }
    }
}

/**
 * Shows the hero cards as a swipeable pager with a caption panel, an auto-advance timer and page
 * dots. Tapping either the card or its play button calls `onOpenDetail` with that card.
 */
@Composable
internal fun MobileHeroPager(heroes: List<FilmCard>, onOpenDetail: (FilmCard) -> Unit) {
    // The page count is read through a lambda, so the pager follows the current size of `heroes`.
    val pagerState = rememberPagerState(pageCount = { heroes.size })
    // 多于一张时每 5.5 秒自动翻到下一张，末尾回到第一张
    LaunchedEffect(heroes.size) {
        // With zero or one hero there is no next page, so the effect returns and no timer loop
        // starts.
        if (heroes.size <= 1) return@LaunchedEffect
        while (true) {
            delay(5500)
            // The modulo wraps the last page back to the first: with 3 heroes, page 2 goes to (2 +
            // 1) % 3 = 0. The effect restarts only when the hero count changes. A manual swipe
            // does not restart the 5.5 s wait, because the loop just reads the current page when
            // it next fires.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % heroes.size)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .clip(DorrerixDimens.corner2Px)
                .border(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineRimBrush, DorrerixDimens.corner2Px),
        ) { page ->
            val card = heroes[page]
            // The backdrop is used first and the poster is the fallback. If both are blank, only
            // the dark surface behind the text shows.
            val image = card.backdrop.ifBlank { card.poster }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(DorrerixColors.surfaceDark)
                    .clickable { onOpenDetail(card) },
                contentAlignment = Alignment.TopStart,
            ) {
                if (image.isNotBlank()) {
                    AsyncImage(
                        model = image,
                        contentDescription = card.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // 底部暗场，保证文字可读
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colorStops = *arrayOf(
                                    0f to Color.Transparent,
                                    0.45f to Color(0x6607090E),
                                    1f to Color(0xEB07090E),
                                ),
                            ),
                        ),
                )
                // Aligned to the bottom of the box, so the caption sits over the darkest part of
                // the gradient drawn above it.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = card.title,
                        color = DorrerixColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Ratings of "0" or "0.0" count as missing and are left out. For example, rate
                    // "0.0", blank year, region "Japan" and episode info "12 episodes" give the
                    // line "Japan · 12 episodes".
                    val rate = card.rate.trim()
                    val rawInfo = listOfNotNull(
                        rate.takeIf { it.isNotEmpty() && it != "0" && it != "0.0" }?.let { "★ $it" },
                        card.year.trim().takeIf { it.isNotEmpty() },
                        card.region.trim().takeIf { it.isNotEmpty() },
                        card.episodeInfo.trim().takeIf { it.isNotEmpty() },
                    )
                    val subline = rawInfo.joinToString(" · ")
                    // When all four parts are empty, the join gives an empty string and the info
                    // line is not drawn at all.
                    if (subline.isNotEmpty()) {
                        Text(
                            text = subline,
                            color = DorrerixColors.goldLight,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The synopsis takes all free width, so the gold button stays at the right
                        // and a long synopsis is cut to one line with an ellipsis.
                        if (card.synopsis.isNotBlank()) {
                            Text(
                                text = card.synopsis,
                                modifier = Modifier.weight(1f),
                                color = DorrerixColors.textSecondary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        } else {
                            // The weighted spacer keeps the button at the right edge even when
                            // there is no synopsis.
                            Spacer(Modifier.weight(1f))
                        }
                        // 右下「立即观看」按钮
                        MobileGoldButton(
                            text = "立即观看",
                            icon = Icons.Rounded.PlayArrow,
                            onClick = { onOpenDetail(card) },
                        )
                    }
                }
            }
        }
        // 轮播指示点
        if (heroes.size > 1) {
            // One dot per hero, centred with 5 dp gaps; the dot for the current page is wider and
            // gold.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // `currentPage` is read during composition, so the dots update as the pager moves,
                // whether by swipe or by the timer.
                repeat(heroes.size) { index ->
                    Box(
                        modifier = Modifier
                            .width(if (index == pagerState.currentPage) 16.dp else 6.dp)
                            .height(3.dp)
                            .background(
                                if (index == pagerState.currentPage) {
                                    DorrerixColors.goldPrimary
                                } else {
                                    DorrerixColors.hairlineRimBright
                                },
                            ),
                    )
                }
            }
        }
    }
}

/**
 * 移动端「继续观看」卡片：封面 + 底部进度条 + 集数标签 + 片名。
 */
@Composable
internal fun MobileHistoryCard(item: WatchHistoryItem, onClick: () -> Unit) {
    // With a positive duration, the ratio is clamped to 0.04..1. A ratio of 0.01 becomes 0.04, so
    // a barely started item still shows a sliver, and anything above 1 becomes a full bar. A zero
    // or negative duration gives 0.
    val progress = if (item.duration > 0) {
        (item.progress / item.duration).toFloat().coerceIn(0.04f, 1f)
    } else {
        0f
    }
    // The fixed 156 dp width gives every card in the horizontal row the same size, and the whole
    // card is one tap target.
    Column(
        modifier = Modifier
            .width(156.dp)
            .clip(DorrerixDimens.corner2Px)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.Start,
    ) {
        // The 16:9 cover box holds the image, gradient, label and progress bar stacked in that
        // order, so later layers draw on top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(DorrerixDimens.corner2Px)
                .background(DorrerixColors.surfaceDark)
                .border(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineRimBrush, DorrerixDimens.corner2Px),
        ) {
            if (item.cover.isNotBlank()) {
                AsyncImage(
                    model = item.cover,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // 底部暗场保证标签可读
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC07090E)))),
            )
            // The 7 dp bottom padding lifts the episode label above the 2.5 dp progress bar, which
            // shares the same bottom-left corner.
            if (item.episodeLabel.isNotBlank()) {
                Text(
                    text = item.episodeLabel,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 6.dp, end = 6.dp, bottom = 7.dp),
                    color = DorrerixColors.textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Because of the 0.04 lower clamp, `progress` is 0 only when the duration is not
            // positive, and only then is the bar hidden.
            if (progress > 0f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(2.5.dp)
                        .background(Color.White.copy(alpha = 0.2f)),
                ) {
                    // The gold fill covers `progress` of the track width, over the faint white
                    // track that spans the full width.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(DorrerixColors.goldPrimary),
                    )
                }
            }
        }
        // The title sits below the cover box, not over the image, and long titles are cut to one
        // line.
        Spacer(Modifier.height(5.dp))
        Text(
            text = item.title,
            color = DorrerixColors.textPrimary,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
