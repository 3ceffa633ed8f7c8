/*
 * Tears down the player when the screen's disposable effect ends. It first passes the player,
 * request, scope, repository and current source and episode state to recordCurrentProgress, and
 * only then releases anything.
 */
package com.dorrerix.mobile.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.repository.DorrerixRepository

import kotlinx.coroutines.CoroutineScope

// 离开播放页时：先记录进度，再移除监听并释放播放器。
internal class PlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val request: MobilePlaybackRequest,
    private val scope: CoroutineScope,
    private val currentSourceIdx: MutableIntState,
    private val episodes: MutableState<List<VodEpisode>>,
    private val currentEpIdx: MutableIntState,
    private val repository: DorrerixRepository,
) : DisposableEffectResult {
    override fun dispose() {
        // Recording is called first so it receives the player before release; reversing the order
        // would hand it a released player.
        recordCurrentProgress(
            player = exoPlayer,
            request = request,
            scope = scope,
            currentSourceIdx = currentSourceIdx,
            episodes = episodes,
            currentEpIdx = currentEpIdx,
            repository = repository,
        )
        // The listener is detached first, so release is the last call this class makes on the
        // player.
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
