/*
 * Click callback that makes episode idx current by writing it into shared state.
 */
package com.dorrerix.mobile.ui.screens.player

import androidx.compose.runtime.MutableIntState

internal class EpisodeSelectAction(private val idx: Int, private val currentEpIdx: MutableIntState) : () -> Unit {
    override fun invoke() {
        currentEpIdx.intValue = idx
    }
}
