/*
 * Acts as a click callback for a related film. When invoked, it calls recordCurrentProgress with
 * the player and the current source and episode state, then hands the stored FilmCard to
 * onOpenRelated.
 */
package com.dorrerix.mobile.ui.screens.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.repository.DorrerixRepository

import kotlinx.coroutines.CoroutineScope

// 先记录当前播放进度，再打开相关影片。
internal class RecordProgressAndOpen(
    private val onOpenRelated: (FilmCard) -> Unit,
    private val rec: FilmCard,
    private val exoPlayer: ExoPlayer,
    private val request: MobilePlaybackRequest,
    private val scope: CoroutineScope,
    private val currentSourceIdx: MutableIntState,
    private val episodes: MutableState<List<VodEpisode>>,
    private val currentEpIdx: MutableIntState,
    private val repository: DorrerixRepository,
) : () -> Unit {
    override fun invoke() {
        recordCurrentProgress(
            player = exoPlayer,
            request = request,
            scope = scope,
            currentSourceIdx = currentSourceIdx,
            episodes = episodes,
            currentEpIdx = currentEpIdx,
            repository = repository,
        )
        // Opening comes second, so the progress call sees the player and indices of the film still
        // playing, before navigation can change them.
        onOpenRelated(rec)
    }
}
