/*
 * Draws the controls over a mobile video player, wiring each one to the ExoPlayer and to state
 * holders the caller owns. When locked it shows only an unlock button. Otherwise it shows a top
 * bar with back, title, speed and lock, an optional speed picker, and a bottom row with play and
 * pause, next episode, times, a seek slider and a fullscreen toggle. Position, duration and
 * playing status are read from the caller's state. Clicks write back to that state or call the
 * player directly, so the caller sees every change on its next recomposition.
 */
package com.dorrerix.mobile.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

import com.dorrerix.mobile.ui.components.MobileGlassChip
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens

import kotlinx.coroutines.CoroutineScope

/**
 * Every Mutable* parameter belongs to the caller and is read and written in place, so changes made
 * here reach the caller. The scope and repository are used only by being passed to
 * recordCurrentProgress.
 */
@Composable
internal fun MobilePlayerOverlay(
    isLocked: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    request: MobilePlaybackRequest,
    scope: CoroutineScope,
    repository: DorrerixRepository,
    onExit: () -> Unit,
    currentEpisode: VodEpisode?,
    isFullscreen: MutableState<Boolean>,
    currentSourceIdx: MutableIntState,
    episodes: MutableState<List<VodEpisode>>,
    currentEpIdx: MutableIntState,
    showSpeedMenu: MutableState<Boolean>,
    playbackSpeed: MutableFloatState,
    isPlaying: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
) {
    // Fills the whole player area; each child picks its own corner with align instead of relying
    // on the TopStart default.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // While locked, no top bar, speed menu or bottom controls are composed, so the unlock button
    // is the only thing that can take a tap.
    if (isLocked.value) {
        // Unlock button anchored at left-center on a translucent surface.
        IconButton(
            onClick = { isLocked.value = false },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp)
                .clip(DorrerixDimens.corner2Px)
                .background(Color(0x9907090E)),
        ) { Icon(Icons.Default.Lock, null, tint = Color.White, modifier = Modifier.size(30.dp)) }
    } else {
        // Top bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(Brush.verticalGradient(listOf(Color(0xCC07090E), Color.Transparent)))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back works in two steps: in fullscreen it only leaves fullscreen; the screen is
            // exited only when not in fullscreen.
            IconButton(onClick = {
                if (isFullscreen.value) isFullscreen.value = false
                else {
                    // Runs before onExit, while the player and the source and episode indices
                    // still hold their current values.
                    recordCurrentProgress(exoPlayer, request, scope, currentSourceIdx, episodes, currentEpIdx, repository)
                    onExit()
                }
            }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White) }
            // The episode name is appended only when it is neither null nor blank. For a film
            // titled A with episode E this gives "A · E", and otherwise just "A".
            Text(
                request.film.title + if (!currentEpisode?.name.isNullOrBlank()) " · ${currentEpisode?.name}" else "",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The label shows the raw float, so a speed of 1.0 reads "1.0x".
            TextButton(onClick = { showSpeedMenu.value = !showSpeedMenu.value }) {
                Text("${playbackSpeed.floatValue}x", color = Color.White, fontSize = 12.sp)
            }
            IconButton(onClick = { isLocked.value = true }) { Icon(Icons.Default.LockOpen, null, tint = Color.White) }
        }
        if (showSpeedMenu.value) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 48.dp, end = 12.dp)
                    .clip(DorrerixDimens.corner2Px)
                    .background(Color(0xE60B0E16))
                    .padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip counts as selected only when its value exactly equals the current speed,
                // so a speed set outside this list leaves no chip selected. A click stores the
                // speed, applies it to the player and closes the menu.
                listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { s ->
                    MobileGlassChip("${s}x", playbackSpeed.floatValue == s, { playbackSpeed.floatValue = s; exoPlayer.setPlaybackSpeed(s); showSpeedMenu.value = false })
                }
            }
        }

        // Bottom controls row
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xDD07090E))))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The click branches on the player's own isPlaying. The icon instead follows the
            // isPlaying state, so it changes only when that state is written.
            IconButton(onClick = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() }, modifier = Modifier.size(34.dp)) {
                Icon(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, null, tint = Color.White, modifier = Modifier.size(26.dp))
            }
            // Shown only when a later episode exists. With 3 episodes, index 1 shows it because 2
            // < 3, and index 2 hides it.
            if (currentEpIdx.intValue + 1 < episodes.value.size) {
                // Only bumps the index; any switch of media has to come from whatever observes
                // currentEpIdx.
                IconButton(onClick = { currentEpIdx.intValue += 1 }, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Default.SkipNext, null, tint = Color.White, modifier = Modifier.size(24.dp))
                }
            }
            Text(formatPlayerTime(positionMs.longValue), color = Color.White, fontSize = 11.5.sp)
            // A duration of 0 or less gives 0 so there is no division by zero. A position past the
            // end is clamped to 1. For example, 30000 of 120000 gives 0.25.
            val fraction = if (durationMs.longValue > 0) (positionMs.longValue.toFloat() / durationMs.longValue).coerceIn(0f, 1f) else 0f
            val sliderColors = SliderDefaults.colors(
                thumbColor = DorrerixColors.goldPrimary,
                activeTrackColor = DorrerixColors.goldPrimary,
                inactiveTrackColor = Color.White.copy(alpha = 0.25f),
            )
            // Drags are ignored until a positive duration is known, because there is nothing to
            // scale the fraction against.
            Slider(
                value = fraction,
                onValueChange = { frac ->
                    if (durationMs.longValue > 0) {
                        // Maps the fraction back to milliseconds. For example, 0.5 of 120000 gives
                        // 60000.
                        val target = (frac * durationMs.longValue).toLong()
                        // Written before the seek so the time text and slider follow the drag at
                        // once, without waiting for the player to report its new position.
                        positionMs.longValue = target
                        exoPlayer.seekTo(target)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(24.dp),
                colors = sliderColors,
            )
            // Muted colour sets the total length apart from the elapsed time on the other side of
            // the slider.
            Text(formatPlayerTime(durationMs.longValue), color = DorrerixColors.textMuted, fontSize = 11.5.sp)
            // Uses the same state that the back button clears, so either control can leave
            // fullscreen.
            IconButton(onClick = { isFullscreen.value = !isFullscreen.value }, modifier = Modifier.size(34.dp)) {
                Icon(
                    if (isFullscreen.value) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                    null, tint = Color.White, modifier = Modifier.size(24.dp),
                )
            }
            }
        }
    }
    }
}
