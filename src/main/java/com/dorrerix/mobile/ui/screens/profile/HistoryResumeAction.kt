/*
 * Binds one history item to a resume callback as a no-argument function gated by manage mode.
 */
package com.dorrerix.mobile.ui.screens.profile

import androidx.compose.runtime.MutableState

import com.dorrerix.tv.data.api.WatchHistoryItem

internal class HistoryResumeAction(
    private val onResumeHistory: (WatchHistoryItem) -> Unit,
    private val item: WatchHistoryItem,
    private val manageMode: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The flag is read each time this runs, so toggling manage mode needs no new action.
     */
    override fun invoke() {
        // Taps only resume playback outside of manage mode.
        if (!manageMode.value) {
            onResumeHistory(item)
        }
    }
}
