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
import com.dorrerix.tv.data.repository.DorrerixRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.RelatedFilmRow(
    items: List<List<FilmCard>>,
    index: Int,
    onOpenRelated: (mediaId: String) -> Unit,
    exoPlayer: ExoPlayer,
    request: MobilePlaybackRequest,
    coroutineScope: CoroutineScope,
    repository: DorrerixRepository,
    currentSourceIdxState: MutableIntState,
    episodesState: MutableState<List<com.dorrerix.tv.data.api.Episode>>,
    currentEpIdxState: MutableIntState,
) {
    // index must be a valid row. A row holds up to three cards; with more, the spacer count below
    // goes negative and no spacers are added.
    val rowItems = items[index]
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        rowItems.forEach { card ->
            MobilePosterCard(
                item = card,
                onClick = {
                    val cardEn = card.enName?.takeIf { it.isNotBlank() } ?: card.title
                    val currentEn = request.enName?.takeIf { it.isNotBlank() } ?: request.title
                    val isSameFilm = cardEn.equals(currentEn, ignoreCase = true)
                    if (isSameFilm) {
                        // A card whose English name (or title, when that is blank) matches the
                        // current film, ignoring case, counts as the same film. It is resolved and
                        // played in this player instead of opening a new screen.
                        coroutineScope.launch {
                            // If resolving throws, no state is touched and the current playback
                            // carries on.
                            try {
                                val playItem = repository.resolvePlayerItem(
                                    platformId = card.platformId,
                                    mediaId = card.id,
                                    mediaTitle = card.title,
                                    sourceId = card.site,
                                    retries = 0,
                                    timeoutMs = 12_000
                                )
                                val nextIdx = selectSourceIdx(request, playItem.sourceIdx)
                                // The source index is stored first because the episode choice
                                // below is computed from it.
                                currentSourceIdxState.intValue = nextIdx
                                episodesState.value = playItem.episodes
                                currentEpIdxState.intValue = selectEpIdx(request, nextIdx, playItem.episodes)
                                // An index with no matching source falls back to the first one.
                                // With no sources at all, the player keeps its current media
                                // although the state above is already updated.
                                val playback = playItem.sources.getOrNull(nextIdx) ?: playItem.sources.firstOrNull()
                                if (playback != null) {
                                    exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(playback.url)))
                                    exoPlayer.prepare()
                                    exoPlayer.playWhenReady = true
                                }
                            } catch (_: Exception) {}
                        }
                    } else {
                        onOpenRelated(card.id)
                    }
                },
                modifier = Modifier.weight(1f)
            )
        }
        // Pad short rows so every row keeps three equal columns
        repeat(3 - rowItems.size) {
            Spacer(Modifier.weight(1f))
        }
    }
}
