/*
 * Shows one row of related-film poster cards inside a lazy list and decides what a tap on each
 * card does. A card whose title matches the playing film is resolved through the repository in a
 * coroutine. The result is written into the caller-owned source, episode-list and episode-index
 * states, and then the chosen episode is loaded into the shared ExoPlayer. Any other card is
 * passed to onOpenRelated. Cards and padding spacers share the row width equally.
 */
package com.dorrerix.mobile.ui.screens.player

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

import com.dorrerix.mobile.ui.components.MobilePosterCard
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.repository.DorrerixRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.RelatedFilmRow(
    items: List<List<FilmCard>>,
    index: Int,
    onOpenRelated: (FilmCard) -> Unit,
    exoPlayer: ExoPlayer,
    request: MobilePlaybackRequest,
    coroutineScope: CoroutineScope,
    repository: DorrerixRepository,
    currentSourceIdxState: MutableIntState,
    episodesState: MutableState<List<VodEpisode>>,
    currentEpIdxState: MutableIntState,
) {
    // The index must be within items, or the list lookup throws before anything is drawn.
    val rowItems = items[index]
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each card takes an equal weighted share of the row width, after the 10dp gaps.
        rowItems.forEach { card ->
            MobilePosterCard(
                film = card,
                onClick = {
                    val isSameFilm = card.title.equals(request.film.title, ignoreCase = true)
                    if (isSameFilm) {
                        // A card whose title matches the current film, ignoring case, counts as
                        // the same film. It is resolved and played in this player instead of
                        // opening a new screen.
                        coroutineScope.launch {
                            // Any exception from resolution or from the player calls is caught and
                            // dropped, so the UI and player stay as they were at the failing step.
                            try {
                                // Resolved as quick play does, with this playback's matches as
                                // the known ones; when nothing plays, nothing changes.
                                val playItem = repository.resolveBestPlayableSource(
                                    detail = FilmDetailData(film = card),
                                    sources = emptyList(),
                                    existingMatches = request.matches,
                                    cachedSourceResults = emptyMap(),
                                ) ?: return@launch
                                // A resolved source missing from this request falls back to the
                                // first one.
                                val nextIdx = request.matches.indexOfFirst { it.sourceKey == playItem.match.sourceKey }.coerceAtLeast(0)
                                // For example, if the match keys are [a, b, c], a resolved key c
                                // gives 2 and an unknown key gives -1, which is coerced to 0.
                                // These three states are written before the episode lookup, so
                                // they change even when no episode is loaded.
                                currentSourceIdxState.intValue = nextIdx
                                episodesState.value = playItem.episodes
                                currentEpIdxState.intValue = playItem.episodeIndex
                                // An episode index outside the resolved list gives null, and the
                                // player then keeps its current media.
                                val episode = playItem.episodes.getOrNull(playItem.episodeIndex)
                                if (episode != null) {
                                    exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(episode.url)))
                                    exoPlayer.prepare()
                                    // Playback starts as soon as the prepared item is ready, with
                                    // no further call needed.
                                    exoPlayer.playWhenReady = true
                                }
                            } catch (_: Exception) {}
                        }
                    } else {
                        // The player and states are left untouched here.
                        onOpenRelated(card)
                    }
                },
                modifier = Modifier.weight(1f)
            )
        }
        // Pad short rows so every row keeps three equal columns
        repeat(3 - rowItems.size) {
            // A row of more than three cards gets no spacers, because repeat runs zero times for a
            // negative count.
            Spacer(Modifier.weight(1f))
        }
    }
}
