/*
 * Shows one film's detail page from a MobileDetailUiState: a loading box while loading, a centered
 * message when there is no detail, otherwise a lazy list of header, actions, synopsis, sources,
 * episodes and related films. The screen keeps only one piece of local state, whether the synopsis
 * is expanded. Every user action goes out through the callback parameters. A VodMatchResult is
 * built from the active source and the selected VOD item, and the same value is passed to both the
 * actions row and the episode list.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrerix.mobile.ui.components.MobileLoadingBox
import com.dorrerix.mobile.ui.components.cleanMobileVodBlurb
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens

@Composable
fun MobileDetailScreen(
    state: MobileDetailUiState,
    onBack: () -> Unit,
    onSelectSource: (String) -> Unit,
    onSelectVodItem: (VodDramaItem) -> Unit,
    onToggleFavorite: () -> Unit,
    onQuickPlay: () -> Unit,
    onPlayEpisode: (FilmCard, VodMatchResult?, List<VodEpisode>, Int, Long) -> Unit,
    onOpenRelated: (FilmCard) -> Unit,
) {
    // This is remembered rather than saved, so it survives recomposition but resets when the
    // screen leaves composition. The MutableState itself is handed to MobileDetailSynopsis so that
    // it can toggle the flag.
    val synopsisExpanded = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LiquidGlassBrushes.ambientBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // The order of the branches matters. isLoading is checked first, so any detail already
        // present stays hidden while loading, and the error text appears only once loading has
        // finished with no detail.
        when {
            state.isLoading -> MobileLoadingBox()
            state.detail == null -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // When errorMessage is null, the built-in not-found text is shown instead.
                Text(
                    text = state.errorMessage ?: "未找到影片详情",
                    color = DorrerixColors.textMuted,
                    fontSize = 14.sp,
                )
            }
            else -> {
                // state.detail is known to be non-null here because the null case is handled by
                // the branch above.
                val detail = state.detail
                val film = detail.film
                val watchHistory = detail.watchHistory
                // Blank counts as missing. Backdrop and poster fall back on each other, but both
                // stay blank when neither is set.
                val backdrop = film.backdrop.takeIf { it.isNotBlank() } ?: film.poster
                val poster = film.poster.takeIf { it.isNotBlank() } ?: film.backdrop
                // The film's own synopsis is preferred when it is not blank. Otherwise the VOD
                // blurb is cleaned, and an empty string is used when vodDetail is null. A blank
                // result removes the synopsis item further down.
                val synopsis = film.synopsis.takeIf { it.isNotBlank() }
                    ?: state.vodDetail?.blurb.orEmpty().cleanMobileVodBlurb()

                // The match is rebuilt only when the source, the selected item or the title
                // changes. It is null unless both a source and an item are set. Blank names fall
                // back: a source with key "a" and name "" yields sourceName "a", and a blank item
                // name takes the film title.
                val vodMatch = remember(state.activeSource, state.selectedVodItem, film.title) {
                    val source = state.activeSource
                    val item = state.selectedVodItem
                    if (source == null || item == null) {
                        null
                    } else {
                        VodMatchResult(
                            sourceKey = source.key,
                            sourceName = source.name.ifBlank { source.key },
                            vodId = item.id,
                            vodName = item.name.ifBlank { film.title },
                        )
                    }
                }

                // Stable item keys let the list keep per-item state and scroll position when the
                // optional items appear or disappear.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // MobileDetailHeaderItem returns a lambda, which is invoked here with the item
                    // scope. EpisodeListItem below follows the same pattern.
                    item(key = "header") {
                        MobileDetailHeaderItem(
                            backdrop = backdrop,
                            film = film,
                            poster = poster,
                        )(this)
                    }
                    item(key = "actions") {
                        MobileDetailActionsRow(
                            state = state,
                            activeMatch = vodMatch,
                            history = watchHistory,
                            onQuickPlay = onQuickPlay,
                            onToggleFavorite = onToggleFavorite,
                        )
                    }
                    if (synopsis.isNotBlank()) {
                        item(key = "synopsis") {
                            MobileDetailSynopsis(
                                expandSynopsis = synopsisExpanded,
                                synopsis = synopsis,
                            )
                        }
                    }
                    // The playback section is added only when at least one source exists.
                    if (state.sources.isNotEmpty()) {
                        item(key = "sources") {
                            MobileDetailPlaybackSection(
                                state = state,
                                onSelectSource = onSelectSource,
                                onSelectVodItem = onSelectVodItem,
                            )
                        }
                    }
                    // Unlike the optional sections, the episodes item is always present, even when
                    // vodMatch is null.
                    item(key = "episodes") {
                        EpisodeListItem(
                            state = state,
                            history = watchHistory,
                            activeMatch = vodMatch,
                            onPlayEpisode = onPlayEpisode,
                            film = film,
                        )(this)
                    }
                    // The related section is shown based on detail.related, but RelatedFilmsItem
                    // reads its data from the whole state.
                    if (detail.related.isNotEmpty()) {
                        item(key = "related") {
                            RelatedFilmsItem(
                                state = state,
                                onOpenRelated = onOpenRelated,
                            )
                        }
                    }
                }
            }
        }

        // The back button comes after the content in the Box, so it is drawn on top in all three
        // states and the user can leave during loading or on an error. statusBarsPadding keeps it
        // below the status bar, and clip comes before background so the fill follows the rounded
        // corner.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(8.dp)
                .clip(DorrerixDimens.corner2Px)
                .background(Color(0x9907090E)),
        ) {
            Icon(
                imageVector = Icons.Rounded.ArrowBack,
                contentDescription = "返回",
                tint = DorrerixColors.textSecondary,
            )
        }
    }
}
