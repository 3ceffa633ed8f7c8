/*
 * Plays one episode at a time of a film request through a Media3 ExoPlayer, with touch gestures, a
 * controls overlay and, outside fullscreen, lists of sources, episodes and related films below the
 * video. Compose state holds the chosen source index, episode list and episode index. Changing any
 * of them restarts the load effect, which asks the repository to resolve a stream URL and hands it
 * to the player. A player listener writes playing, buffering and duration state back, retries once
 * through a proxy URL on error, and moves to the next episode at the end. Progress goes to the
 * repository through recordCurrentProgress every 15 seconds while playing, at episode end, on
 * back, before opening a related film and when the screen leaves composition.
 */
package com.dorrerix.mobile.ui.screens.player

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Entry composable for the player. The UnstableApi opt-in covers the Media3 builder, data source
 * and PlayerView calls below. onExit runs after progress is saved, either on back or from the back
 * label. onOpenRelated receives the tapped recommendation card after the same save.
 */
@OptIn(UnstableApi::class)
@SuppressLint("SourceLockedOrientationActivity")
@Composable
fun MobilePlayerScreen(
    request: MobilePlaybackRequest,
    repository: DorrerixRepository,
    okHttpClient: OkHttpClient,
    onExit: () -> Unit,
    onOpenRelated: (FilmCard) -> Unit
) {
    val context = LocalContext.current
    // Walks ContextWrapper layers to reach the hosting Activity. When none is found it is null,
    // and every window, orientation and brightness call below then does nothing through the ?.
    // chain.
    val activity = remember(context) { findActivity(context) }
    // Used by the right-half vertical drag to read and set the STREAM_MUSIC volume.
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Scope tied to this composition; it runs switchSource requests and the progress saves.
    val scope = rememberCoroutineScope()

    // Clamped into the matches list so an out-of-range request index still lands on an existing
    // source. Example: index 5 with 3 matches gives 2. With no matches the range is 0..0, and
    // activeMatch below becomes null.
    var activeSourceIndex by remember { mutableIntStateOf(request.activeSourceIndex.coerceIn(0, (request.matches.size - 1).coerceAtLeast(0))) }
    // Starts as the request's episodes and is replaced as a whole when switchSource loads another
    // source's list.
    var episodes by remember { mutableStateOf(request.episodes) }
    // Clamped the same way as the source index, so an empty list gives 0 and activeEpisode becomes
    // null.
    var activeEpIndex by remember { mutableIntStateOf(request.episodeIndex.coerceIn(0, (request.episodes.size - 1).coerceAtLeast(0))) }

    var isFullscreen by remember { mutableStateOf(false) }
    var isLocked by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(true) }
    // Both start true because the player is built with playWhenReady set; the listener corrects
    // them once Media3 reports.
    var isPlaying by remember { mutableStateOf(true) }
    var isBuffering by remember { mutableStateOf(true) }

    // Seeded with the resume position so the time label shows it before the first 500 ms poll.
    var currentPos by remember { mutableLongStateOf(request.startPositionMs) }
    var totalDur by remember { mutableLongStateOf(0L) }
    var playerSpeed by remember { mutableFloatStateOf(1.0f) }

    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Proxy address returned with the resolved stream; while it is empty the error handler has
    // nothing to retry with.
    var fallbackProxyUrl by remember { mutableStateOf("") }
    // Limits the proxy retry to one per loaded episode; the load effect resets it.
    var triedFallback by remember { mutableStateOf(false) }
    // Text of the centered gesture HUD. A non-null value also tells the horizontal drag's end
    // handler that a seek preview was shown.
    var gestureHudText by remember { mutableStateOf<String?>(null) }
    var showEpisodePanel by remember { mutableStateOf(false) }
    // Index of the most recently tapped source, or -1 before any tap. An older request's result is
    // dropped once this no longer matches it.
    var switchingTo by remember { mutableIntStateOf(-1) }

    // Recomputed when the film changes. The film itself is dropped from the request's related
    // list, by id when that id is positive and by case-insensitive title when the title is not
    // blank.
    var recommendedFilms by remember(request.film.id, request.film.title) {
        mutableStateOf(
            request.related.filterNot { card ->
                (request.film.id > 0L && card.id == request.film.id) ||
                    (request.film.title.isNotBlank() && card.title.equals(request.film.title, ignoreCase = true))
            }
        )
    }

    // Load recommendations from the film detail, falling back to the home shelves
    LaunchedEffect(request.film.id, request.film.doubanId, request.film.title) {
        // The request already supplied recommendations, so no fetch is made.
        if (recommendedFilms.isNotEmpty()) return@LaunchedEffect
        // A failed detail call becomes an empty list through getOrNull, which moves on to the home
        // shelves.
        val detailRelated = repository.getFilmDetail(request.film.id, request.film.doubanId, request.film.title)
            .getOrNull()?.related ?: emptyList()
        val related = if (detailRelated.isNotEmpty()) {
            detailRelated
        } else {
            // All shelves are flattened into one list. A failure here leaves the list empty, and
            // the recommendations section stays hidden.
            repository.getHome().getOrNull()?.shelves?.flatMap { it.items } ?: emptyList()
        }
        // Filters out the current film, then removes duplicates by id when it is positive and by
        // doubanId plus title otherwise. The first 12 are kept in order.
        recommendedFilms = related
            .filterNot { card ->
                (request.film.id > 0L && card.id == request.film.id) ||
                    (request.film.title.isNotBlank() && card.title.equals(request.film.title, ignoreCase = true))
            }
            .distinctBy { card -> if (card.id > 0L) "id:${card.id}" else "${card.doubanId}:${card.title}" }
            .take(12)
    }

    // Null when matches or episodes are empty; the UI then falls back to title-only text.
    val activeMatch = request.matches.getOrNull(activeSourceIndex)
    val activeEpisode = episodes.getOrNull(activeEpIndex)

    // Media3 Player
    val player = remember(context, okHttpClient) {
        // Every HTTP fetch goes through the shared OkHttp client with a browser-like User-Agent
        // header.
        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/126.0 Mobile Safari/537.36")
            
        // DefaultDataSource sends http and https URIs to the OkHttp factory and handles local
        // schemes such as file and content itself.
        val defaultDataSourceFactory = DefaultDataSource.Factory(context, dataSourceFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(defaultDataSourceFactory)

        // Keyed on context and client. A new instance makes the DisposableEffect below release the
        // old one.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // Playback starts as soon as each prepared item is ready, without a separate play
                // call.
                playWhenReady = true
            }
    }

    // Listen to Player states
    DisposableEffect(player) {
        // The callbacks write into the screen's Compose state, so the UI follows the player.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playbackStatePlaying: Boolean) {
                isPlaying = playbackStatePlaying
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Any state other than BUFFERING, including IDLE and ENDED, clears the spinner.
                isBuffering = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) {
                    // Media3 reports an unknown duration as a negative value, which is clamped to
                    // 0. A zero duration disables the seek gesture.
                    totalDur = player.duration.coerceAtLeast(0L)
                }
                if (playbackState == Player.STATE_ENDED) {
                    // Saved before the index moves, so the finished episode is recorded at its end
                    // position.
                    recordCurrentProgress(player, request, scope, activeSourceIndex, episodes, activeEpIndex, repository)
                    // Continue with the next episode
                    if (activeEpIndex < episodes.lastIndex) {
                        // The new index restarts the load effect, which resolves and plays the
                        // next episode. On the last episode playback just stays ended.
                        activeEpIndex += 1
                    }
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Retry once through the proxy address before giving up
                if (!triedFallback && fallbackProxyUrl.isNotBlank()) {
                    // Set before preparing, so a failure of the proxy stream itself falls to the
                    // else branch.
                    triedFallback = true
                    // The retry starts where the failed item stood, so a resumed episode keeps
                    // its start position.
                    player.setMediaItem(MediaItem.fromUri(fallbackProxyUrl), player.currentPosition)
                    player.prepare()
                    player.playWhenReady = true
                } else {
                    isBuffering = false
                    // Final failure: the error box replaces the spinner, and nothing retries until
                    // another episode or source loads.
                    errorMessage = "播放失败"
                }
            }
        }
        player.addListener(listener)
        
        // The listener is removed first, so teardown writes no state. Progress is then read while
        // the player is still live, and only after that is the player released.
        onDispose {
            player.removeListener(listener)
            // Save progress on leave
            recordCurrentProgress(player, request, scope, activeSourceIndex, episodes, activeEpIndex, repository)
            player.release()
            // The brightness gesture's override ends with the screen.
            activity?.window?.let { w -> w.attributes = w.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE } }
        }
    }

    // Keep screen on and handle orientation
    DisposableEffect(isFullscreen, activity) {
        // Runs again each time fullscreen toggles, so the flags and orientation are set fresh on
        // every run.
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        val insetsController = activity?.let { WindowCompat.getInsetsController(it.window, it.window.decorView) }
        // In fullscreen, the hidden system bars can be pulled in by a swipe and hide again on
        // their own.
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        
        if (isFullscreen) {
            // Sensor landscape lets the device pick either landscape direction.
            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            insetsController?.show(WindowInsetsCompat.Type.systemBars())
        }
        
        onDispose {
            // onDispose also runs before each re-run when isFullscreen changes. Entering
            // fullscreen therefore briefly requests portrait before the new run requests
            // landscape. Keep-screen-on is likewise cleared and set again, and left off on leaving.
            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Resolve and load the current episode
    LaunchedEffect(activeSourceIndex, activeEpIndex, episodes) {
        // With no episode at the index there is nothing to load, and the player keeps whatever
        // item it had.
        val ep = episodes.getOrNull(activeEpIndex) ?: return@LaunchedEffect
        val match = request.matches.getOrNull(activeSourceIndex)
        
        // The resets come first so the spinner shows, and the previous error and proxy can't apply
        // to this episode.
        isBuffering = true
        errorMessage = null
        triedFallback = false
        fallbackProxyUrl = ""
        
        // Resolve the playback stream
        val info = repository.parseVod(match?.sourceKey ?: "", ep.url).getOrNull()
        val playbackUrl = info?.playUrl?.takeIf { it.isNotBlank() } ?: ep.url
        // Stored before prepare so an error from this item can retry through it.
        fallbackProxyUrl = info?.proxyUrl ?: ""
        
        // Replaces the current item; prepare then starts loading the new stream.
        player.setMediaItem(MediaItem.fromUri(playbackUrl))
        player.prepare()
        
        // Seek if this was the intended start episode
        if (activeEpIndex == request.episodeIndex && activeSourceIndex == request.activeSourceIndex && request.startPositionMs > 3000L) {
            player.seekTo(request.startPositionMs)
        }
        // Carries the chosen speed over to the new item.
        player.setPlaybackSpeed(playerSpeed)
        player.playWhenReady = true
    }

    // Periodic recorder polling and time tracking
    LaunchedEffect(player) {
        // Counts 500 ms ticks. The loop ends only when the effect is cancelled with the screen.
        var ticker = 0
        while (true) {
            delay(500)
            // Skipped while the duration is not positive, so the labels keep their last values
            // between items.
            if (player.duration > 0L) {
                totalDur = player.duration
                currentPos = player.currentPosition.coerceAtLeast(0L)
            }
            
            ticker++
            // Record progress every 15 seconds
            if (ticker % 30 == 0 && player.isPlaying) {
                recordCurrentProgress(player, request, scope, activeSourceIndex, episodes, activeEpIndex, repository)
            }
        }
    }

    // Auto-hide controls overlay
    LaunchedEffect(showControls, isPlaying, isLocked) {
        // A change to any of the three keys cancels a pending hide and starts over, so each
        // showing of the controls gets a full 4 s. While paused or locked, the overlay stays up.
        if (showControls && isPlaying && !isLocked) {
            delay(4000)
            showControls = false
        }
    }

    // Ignores the active source and out-of-range indexes. activeSourceIndex changes only after the
    // detail loads with episodes, so a failure leaves the current source playing. Only the last
    // tapped source's answer is applied.
    fun switchSource(newIndex: Int) {
        if (newIndex == activeSourceIndex || newIndex < 0 || newIndex >= request.matches.size) return
        val target = request.matches[newIndex]
        // Recorded before the request starts, so a later tap supersedes this one while it is in
        // flight.
        switchingTo = newIndex
        scope.launch {
            // The spinner shows during the detail request, although the old source keeps playing
            // underneath.
            isBuffering = true
            // The vodId is sent as a string. When a newer tap has replaced switchingTo, takeIf
            // turns the result into null and neither callback runs.
            repository.getVodDetail(target.sourceKey, target.vodId.toString(), target.vodName)
                .takeIf { switchingTo == newIndex }
                ?.onSuccess { detail ->
                    if (detail.episodes.isNotEmpty()) {
                        // Setting these three values restarts the load effect for the new source.
                        activeSourceIndex = newIndex
                        episodes = detail.episodes
                        // Keeps the same episode position where the new list is long enough.
                        // Example: index 7 with a 5-episode list becomes 4.
                        activeEpIndex = activeEpIndex.coerceIn(0, detail.episodes.lastIndex)
                    } else {
                        errorMessage = "该资源站暂无剧集"
                        isBuffering = false
                    }
                }
                ?.onFailure {
                    errorMessage = "切换资源站失败"
                    isBuffering = false
                }
        }
    }

    // Handle Back presses
    BackHandler {
        // Back leaves fullscreen first; only a second press saves progress and exits.
        if (isFullscreen) {
            isFullscreen = false
        } else {
            recordCurrentProgress(player, request, scope, activeSourceIndex, episodes, activeEpIndex, repository)
            onExit()
        }
    }

    // The video box sits on top, followed by the scrolling detail list, which is left out in
    // fullscreen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Media3 display viewport
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (isFullscreen) {
                        // In fullscreen the video fills the whole screen; otherwise it sits under
                        // the status bar at a 16:9 ratio of the width.
                        Modifier.fillMaxSize()
                    } else {
                        Modifier
                            .statusBarsPadding()
                            .aspectRatio(16f / 9f)
                    }
                )
                .background(Color.Black)
                .pointerInput(isLocked) {
                    // Keyed on isLocked, so the detector restarts when the lock changes. Single
                    // taps toggle the overlay even while locked, which is how the unlock label is
                    // reached.
                    detectTapGestures(
                        onDoubleTap = {
                            if (!isLocked) {
                                if (player.isPlaying) {
                                    player.pause()
                                } else {
                                    player.play()
                                }
                            }
                        },
                        onTap = {
                            showControls = !showControls
                        }
                    )
                }
                .pointerInput(isLocked, totalDur) {
                    // Drag state lives in the detector's coroutine and is reset whenever isLocked
                    // or totalDur restarts it.
                    var seekStartMs = 0L
                    var dragTotal = 0f
                    // A swipe across the full width seeks by 90 seconds
                    detectHorizontalDragGestures(
                        onDragStart = {
                            if (!isLocked) {
                                // Each drag measures from the position at its start.
                                seekStartMs = player.currentPosition.coerceAtLeast(0L)
                                dragTotal = 0f
                            }
                        },
                        onDragEnd = {
                            if (!isLocked && totalDur > 0L && gestureHudText != null) {
                                // Drag distance over the box width, times 90 s. Example: a 540 px
                                // drag on a 1080 px box adds 45,000 ms, so from 60,000 ms the seek
                                // goes to 105,000 ms, clamped to 0..totalDur. The width floor of 1
                                // keeps the division defined.
                                val deltaMs = (dragTotal / size.width.coerceAtLeast(1) * 90000f).toLong()
                                val target = (seekStartMs + deltaMs).coerceIn(0L, totalDur)
                                player.seekTo(target)
                                // Updated at once, so the time label doesn't wait for the next
                                // poll.
                                currentPos = target
                            }
                            gestureHudText = null
                        },
                        onDragCancel = {
                            gestureHudText = null
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            if (!isLocked && totalDur > 0L) {
                                // Summed over the whole drag, so the preview is measured from the
                                // start point, not from the last step.
                                dragTotal += dragAmount
                                val deltaMs = (dragTotal / size.width.coerceAtLeast(1) * 90000f).toLong()
                                // Uses the same formula as the end handler, so the previewed time
                                // is where the seek lands.
                                gestureHudText = formatPlayerTime((seekStartMs + deltaMs).coerceIn(0L, totalDur)) +
                                    " / " + formatPlayerTime(totalDur)
                            }
                        }
                    )
                }
                .pointerInput(isLocked, activity) {
                    // Left half adjusts brightness, right half adjusts volume
                    var adjustBrightness = true
                    // Window brightness runs from 0 to 1; 0.5 is the starting point when the
                    // window has no override.
                    var startBrightness = 0.5f
                    var startVolume = 0
                    var maxVolume = 15
                    var dragTotal = 0f
                    detectVerticalDragGestures(
                        onDragStart = { offset ->
                            if (!isLocked) {
                                // The half is fixed at touch-down and holds for the whole drag.
                                adjustBrightness = offset.x < size.width / 2f
                                dragTotal = 0f
                                if (adjustBrightness) {
                                    val current = activity?.window?.attributes?.screenBrightness ?: 0.5f
                                    // Without an override the window reports a negative
                                    // brightness, outside 0..1, so the drag starts from mid
                                    // brightness.
                                    startBrightness = if (current in 0f..1f) current else 0.5f
                                } else {
                                    // The floor of 1 keeps the percent calculation below from
                                    // dividing by zero.
                                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                                }
                            }
                        },
                        onDragEnd = {
                            gestureHudText = null
                        },
                        onDragCancel = {
                            gestureHudText = null
                        },
                        onVerticalDrag = { _, dragAmount ->
                            if (!isLocked) {
                                // Upward drags report negative amounts, so subtracting makes an
                                // upward drag positive.
                                dragTotal -= dragAmount
                                // The fraction of the box height dragged. A full-height drag moves
                                // brightness by 1, or volume across its whole range.
                                val ratio = dragTotal / size.height.coerceAtLeast(1)
                                if (adjustBrightness) {
                                    // Example: starting at 0.5 and dragging up a quarter of the
                                    // height gives 0.75. The 0.05 floor keeps the screen from
                                    // going fully dark.
                                    val brightness = (startBrightness + ratio).coerceIn(0.05f, 1f)
                                    activity?.window?.let { window ->
                                        val attributes = window.attributes
                                        attributes.screenBrightness = brightness
                                        // Reassigning the attributes is what applies the new
                                        // brightness to the window.
                                        window.attributes = attributes
                                    }
                                    gestureHudText = "亮度 ${(brightness * 100).toInt()}%"
                                } else {
                                    // Example: starting at 5 of 15 with a quarter-height drag up
                                    // gives 5 + 3.75, truncated to 8, which the HUD shows as 53%.
                                    val volume = (startVolume + ratio * maxVolume).toInt().coerceIn(0, maxVolume)
                                    // Flag 0 sets the level without showing the system volume UI.
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                                    gestureHudText = "音量 ${volume * 100 / maxVolume}%"
                                }
                            }
                        }
                    )
                }
        ) {
            // PlayerView only draws the video; with useController off, all controls come from the
            // Compose overlay.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = {
                    if (it.player != player) {
                        // Reattaches the view if the remembered player instance was replaced.
                        it.player = player
                    }
                }
            )

            // Buffering Indicator
            if (isBuffering && errorMessage == null) {
                // Hidden while an error is shown, so the two never overlap.
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(32.dp),
                    color = DorrerixColors.goldPrimary,
                    strokeWidth = 2.5.dp
                )
            }

            // Error message
            if (errorMessage != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(DorrerixDimens.corner2Px)
                        .background(Color(0xCC07090E))
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    // The !! is needed because a delegated state property can't be smart-cast
                    // after the null check.
                    Text(errorMessage!!, color = DorrerixColors.danger, fontSize = 13.sp)
                }
            }

            // Gesture feedback
            if (gestureHudText != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(DorrerixDimens.corner2Px)
                        .background(Color(0xCC07090E))
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text(gestureHudText!!, color = DorrerixColors.goldLight, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
            
            // Controls overlay. Named in full: inside this Box the outer Column's scoped overload
            // would otherwise be picked, and it can't be called from here.
            androidx.compose.animation.AnimatedVisibility(
                visible = showControls,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.35f))
                ) {
                    // While locked, only the lock toggle below is drawn in the overlay.
                    if (!isLocked) {
                        // Back button and title
                        Row(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                "返回",
                                color = Color.White,
                                fontSize = 14.sp,
                                modifier = Modifier.clickable {
                                    // Behaves the same as the BackHandler.
                                    if (isFullscreen) {
                                        isFullscreen = false
                                    } else {
                                        recordCurrentProgress(player, request, scope, activeSourceIndex, episodes, activeEpIndex, repository)
                                        onExit()
                                    }
                                }
                            )
                            // Shows the title plus the episode name, or the title alone when no
                            // episode is active.
                            Text(
                                activeEpisode?.let { "${request.film.title} · ${it.name}" } ?: request.film.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                        }

                        Text(
                            if (isPlaying) "暂停" else "播放",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .clickable {
                                    if (player.isPlaying) {
                                        player.pause()
                                    } else {
                                        player.play()
                                    }
                                }
                        )

                        // Time, speed, episodes and fullscreen toggle
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // The weight pushes the remaining labels to the end of the row.
                            Text(
                                "${formatPlayerTime(currentPos)} / ${formatPlayerTime(totalDur)}",
                                color = Color.White,
                                fontSize = 12.sp,
                                modifier = Modifier.weight(1f)
                            )
                            Text(
                                "${playerSpeed}x",
                                color = Color.White,
                                fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    // Cycles through 1.0, 1.5 and 2.0, then back to 1.0; the label
                                    // shows the float, for example 1.5x.
                                    playerSpeed = if (playerSpeed >= 2f) 1f else playerSpeed + 0.5f
                                    player.setPlaybackSpeed(playerSpeed)
                                }
                            )
                            // The episode toggle is hidden when the list is empty.
                            if (episodes.isNotEmpty()) {
                                Text(
                                    "选集",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    modifier = Modifier.clickable { showEpisodePanel = !showEpisodePanel }
                                )
                            }
                            Text(
                                if (isFullscreen) "退出全屏" else "全屏",
                                color = Color.White,
                                fontSize = 12.sp,
                                modifier = Modifier.clickable { isFullscreen = !isFullscreen }
                            )
                        }
                    }

                    // Lock toggle stays reachable while locked
                    Text(
                        if (isLocked) "解锁" else "锁定",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 12.dp)
                            .clickable { isLocked = !isLocked }
                    )

                    // Side list of episodes over the video. A tap changes the index, which the
                    // load effect picks up, and closes the panel.
                    if (showEpisodePanel && !isLocked) {
                        LazyColumn(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight()
                                .width(200.dp)
                                .background(Color.Black.copy(alpha = 0.7f)),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            items(episodes.size) { idx ->
                                Text(
                                    episodes[idx].name,
                                    color = if (idx == activeEpIndex) DorrerixColors.goldPrimary else Color.White,
                                    fontSize = 13.sp,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            activeEpIndex = idx
                                            showEpisodePanel = false
                                        }
                                )
                            }
                        }
                    }
                }
            }
        }

        // The detail list is dropped in fullscreen, so the video box gets the whole screen.
        if (!isFullscreen) {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(LiquidGlassBrushes.ambientBackground)
                    .navigationBarsPadding(),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Item: Playing detail
                item(key = "playing_info") {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("正在播放", color = DorrerixColors.goldPrimary, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                        Text(request.film.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        // Joins whichever of the source name and episode name exist.
                        Text(
                            listOfNotNull(activeMatch?.sourceName, activeEpisode?.name).joinToString(" · "),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                    }
                }

                // Item: Switch Source Row
                if (request.matches.size > 1) {
                    // Source chips appear only when there is more than one source to switch to.
                    item(key = "switch_source") {
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("选择播放源", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                            LazyRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                contentPadding = PaddingValues(vertical = 4.dp)
                            ) {
                                items(request.matches.size) { idx ->
                                    val match = request.matches[idx]
                                    // The highlight follows activeSourceIndex, which changes only
                                    // after a switch succeeds.
                                    val active = idx == activeSourceIndex
                                    Box(
                                        modifier = Modifier
                                            .clip(DorrerixDimens.corner2Px)
                                            .background(if (active) DorrerixColors.goldPrimary.copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.4f))
                                            .border(
                                                1.dp,
                                                if (active) DorrerixColors.goldPrimary.copy(alpha = 0.36f) else Color.White.copy(alpha = 0.10f),
                                                DorrerixDimens.corner2Px
                                            )
                                            .clickable { 
                                                // switchSource ignores a tap on the chip that is
                                                // already active.
                                                switchSource(idx)
                                            }
                                            .padding(horizontal = 12.dp, vertical = 9.dp)
                                    ) {
                                        Text(
                                            match.sourceName,
                                            color = if (active) DorrerixColors.goldPrimary else Color.White.copy(alpha = 0.86f),
                                            fontSize = 12.sp,
                                            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                                            maxLines = 1
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Item: Episode Lists Row
                if (episodes.isNotEmpty()) {
                    item(key = "ep_list") {
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("选集", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                                // Shown 1-based: index 0 of 24 reads as 1 / 24.
                                Text("第 ${activeEpIndex + 1} / ${episodes.size} 话", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                            }
                            LazyRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                contentPadding = PaddingValues(vertical = 2.dp)
                            ) {
                                items(episodes.size) { idx ->
                                    val ep = episodes[idx]
                                    val active = idx == activeEpIndex
                                    Box(
                                        modifier = Modifier
                                            .size(width = 108.dp, height = 48.dp)
                                            .clip(DorrerixDimens.corner2Px)
                                            .background(if (active) DorrerixColors.goldPrimary.copy(alpha = 0.14f) else Color.Black.copy(alpha = 0.4f))
                                            .border(
                                                1.dp,
                                                if (active) DorrerixColors.goldPrimary.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.10f),
                                                DorrerixDimens.corner2Px
                                            )
                                            .clickable {
                                                // Restarts the load effect for the tapped episode.
                                                activeEpIndex = idx
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(ep.name, color = if (active) DorrerixColors.goldPrimary else Color.White, fontSize = 12.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold)
                                    }
                                }
                            }
                        }
                    }
                }

                // Item: Related Recommendation
                if (recommendedFilms.isNotEmpty()) {
                    item(key = "recommended_header") {
                        Text(
                            "相关推荐",
                            color = DorrerixColors.goldPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(horizontal = 16.dp)
                        )
                    }
                    // At most 12 cards, in rows of 3, so up to 4 rows. A short last row has wider
                    // cards, since each takes weight 1. Keys are row positions.
                    itemsIndexed(
                        recommendedFilms.take(12).chunked(3),
                        key = { index, _ -> "rec_row_$index" }
                    ) { _, row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            row.forEach { film ->
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(DorrerixDimens.corner2Px)
                                        .background(Color.Black.copy(alpha = 0.4f))
                                        .clickable {
                                            // Progress is saved before the callback runs.
                                            recordCurrentProgress(player, request, scope, activeSourceIndex, episodes, activeEpIndex, repository)
                                            onOpenRelated(film)
                                        }
                                        .padding(10.dp)
                                ) {
                                    Text(film.title, color = Color.White, fontSize = 12.sp, maxLines = 2)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads position and duration from the player at call time and sends them, with the active source
 * and episode, to the repository in a coroutine.
 */
internal fun recordCurrentProgress(
    player: ExoPlayer,
    request: MobilePlaybackRequest,
    scope: CoroutineScope,
    activeSourceIndex: Int,
    episodes: List<VodEpisode>,
    activeEpIndex: Int,
    repository: DorrerixRepository
) {
    // Converts milliseconds to seconds as a Double. Example: 1,234,500 ms gives 1234.5 s.
    val progressSec = player.currentPosition / 1000.0
    // A negative duration, which Media3 reports when the duration is unknown, is saved as 0.
    val durationSec = player.duration.coerceAtLeast(0L) / 1000.0
    if (progressSec < 3.0) return // Do not record very beginning playback

    // A missing match or episode saves empty strings in the source and episode fields.
    val match = request.matches.getOrNull(activeSourceIndex)
    val ep = episodes.getOrNull(activeEpIndex)
    
    // The save made on leaving runs as the screen's scope is cancelled; NonCancellable lets it
    // still start and finish there.
    scope.launch(NonCancellable) {
        // The source name falls back to the key when blank, and the poster falls back to the
        // backdrop when blank.
        repository.recordProgress(
            request.film.id,
            match?.vodId?.toString() ?: "",
            match?.sourceKey ?: "",
            match?.sourceName?.ifBlank { match.sourceKey } ?: "",
            request.film.title,
            request.film.poster.takeIf { it.isNotBlank() } ?: request.film.backdrop,
            activeEpIndex,
            ep?.name ?: "",
            ep?.url ?: "",
            progressSec,
            durationSec
        )
    }
}

/**
 * The same save for callers that hold the indices and episodes in state holders.
 */
internal fun recordCurrentProgress(
    player: ExoPlayer,
    request: MobilePlaybackRequest,
    scope: CoroutineScope,
    currentSourceIdx: MutableIntState,
    episodes: MutableState<List<VodEpisode>>,
    currentEpIdx: MutableIntState,
    repository: DorrerixRepository,
) = recordCurrentProgress(player, request, scope, currentSourceIdx.intValue, episodes.value, currentEpIdx.intValue, repository)

/**
 * Follows baseContext links until an Activity appears. Reaching a context that is not a
 * ContextWrapper ends the walk with null.
 */
private fun findActivity(context: Context): Activity? {
    var curr = context
    while (curr is ContextWrapper) {
        if (curr is Activity) return curr
        curr = curr.baseContext
    }
    return null
}

internal fun formatPlayerTime(ms: Long): String {
    // Negative input clamps to 0.
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Hours appear only when non-zero. Example: 3,725,000 ms is 3725 s, which gives 1:02:05, while
    // 65,000 ms gives 01:05.
    return if (h > 0) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    } else {
        String.format(Locale.US, "%02d:%02d", m, s)
    }
}
