/*
 * Renders one episode's title as a single-line label, colored gold-light when it is the active
 * episode and primary text otherwise.
 */
package com.dorrerix.mobile.ui.screens.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.ui.theme.DorrerixColors

internal class EpisodeLabel(
    private val ep: VodEpisode,
    private val active: Boolean,
    private val idx: Int
) {
    @Composable
    fun Content() {
        // A blank name falls back to a number built from the zero-based idx, so idx 0 shows 第1集.
        val episodeLabel = ep.name.ifBlank { "第${idx + 1}集" }
        Text(
            text = episodeLabel,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (active) DorrerixColors.goldLight else DorrerixColors.textPrimary,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}
