package com.dorrerix.mobile.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.dorrerix.mobile.ui.components.MobileGlassChip
import com.dorrerix.mobile.ui.components.MobileSectionHeader
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.repository.DorrerixRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row of source chips; tapping a different source reloads episodes from that source alone and
 * reports failures through errorMessage.
 */
@Composable
internal fun LazyItemScope.SourceSwitchRow(
    request: MobilePlaybackRequest,
    scope: CoroutineScope,
    repository: DorrerixRepository,
    currentSourceIdx: MutableIntState,
    isBuffering: MutableState<Boolean>,
    episodes: MutableState<List<VodEpisode>>,
    currentEpIdx: MutableIntState,
    errorMessage: MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MobileSectionHeader("切换资源站")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            itemsIndexed(request.matches) { index, match ->
                val active = index == currentSourceIdx.intValue
                MobileGlassChip(
                    text = match.sourceName.ifBlank { match.sourceKey },
                    selected = active,
                    onClick = {
                        if (index != currentSourceIdx.intValue) {
                            // Selection moves before the load finishes and goes back if the load
                            // fails or returns nothing, so the chip can be tapped again.
                            val previousIdx = currentSourceIdx.intValue
                            currentSourceIdx.intValue = index
                            // isBuffering is cleared after success, a null result or a thrown
                            // error alike. Once another source is tapped, this load's answer is
                            // dropped and that load clears it.
                            scope.launch {
                                runCatching {
                                    isBuffering.value = true
                                    // Only the tapped match is fetched, so the result holds that
                                    // source's episodes alone; a fetch error goes to onFailure and
                                    // an empty list counts as no result.
                                    val match = request.matches[index]
                                    val next = repository.getVodDetail(match.sourceKey, match.vodId.toString(), match.vodName)
                                        .getOrThrow()
                                        .takeIf { it.episodes.isNotEmpty() }
                                    if (currentSourceIdx.intValue != index) return@launch
                                    if (next != null) {
                                        episodes.value = next.episodes
                                        // The new list starts from its first episode, because
                                        // the old index may not exist in it.
                                        currentEpIdx.intValue = 0
                                        errorMessage.value = null
                                    } else {
                                        // On a null result the previous episodes stay in place.
                                        errorMessage.value = "当前视频源暂无可用剧集"
                                        currentSourceIdx.intValue = previousIdx
                                    }
                                }
                                    .onFailure {
                                        if (currentSourceIdx.intValue != index) return@launch
                                        errorMessage.value = it.message ?: "切换视频源失败"
                                        currentSourceIdx.intValue = previousIdx
                                    }
                                    .also { isBuffering.value = false }
                            }
                        }
                    }
                )
            }
        }
    }
}
