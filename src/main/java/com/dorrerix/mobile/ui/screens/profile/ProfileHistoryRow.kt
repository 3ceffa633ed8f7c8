/*
 * Draws one watch-history row inside a lazy list, taking the item by index from a fixed list. Each
 * row shows a cropped cover, a one-line title and a subtitle built from the episode label and
 * source name. A shared mutable manage-mode flag decides whether a delete pill appears. Row taps
 * go to HistoryResumeAction and pill taps go to HistoryDeleteAction, each built from a callback
 * and the current item. Because the flag is read during composition, flipping it recomposes
 * visible rows.
 */
package com.dorrerix.mobile.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.liquidGlassPanel

class ProfileHistoryRow(
    private val items: List<WatchHistoryItem>,
    private val onResumeHistory: (WatchHistoryItem) -> Unit,
    private val manageMode: MutableState<Boolean>,
    private val onDeleteHistory: (WatchHistoryItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            // An index outside items throws here, so the caller's item count must stay within
            // items.size.
            val item = items[index]
            // Clickable comes before padding, so the whole row, including the 10dp inset, responds
            // to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .liquidGlassPanel(DorrerixDimens.corner2Px)
                    // Tapping a row resumes playback only outside of manage mode
                    .clickable(onClick = HistoryResumeAction(onResumeHistory, item, manageMode))
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The cover is 92dp wide at a 1.6 ratio, so it is 92 / 1.6 = 57.5dp tall. Crop
                // fills that box, and the dark background shows while no image is drawn.
                AsyncImage(
                    model = item.cover,
                    contentDescription = item.title,
                    modifier = Modifier
                        .width(92.dp)
                        .aspectRatio(1.6f)
                        .clip(DorrerixDimens.corner2Px)
                        .background(DorrerixColors.surfaceDark),
                    contentScale = ContentScale.Crop,
                )
                // weight(1f) gives the text the width left after the cover, the gaps and the pill,
                // so long text ellipsizes.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = item.title,
                        color = DorrerixColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Blank parts are dropped and the rest are joined with a middle dot, so "EP3"
                    // and "SourceA" give "EP3 · SourceA". If both are blank, the join is empty and
                    // the fixed hint is shown.
                    Text(
                        text = listOfNotNull(
                            item.episodeLabel.takeIf { it.isNotBlank() },
                            item.sourceName.takeIf { it.isNotBlank() },
                        ).joinToString(" · ").ifBlank { "点击继续观看" },
                        color = DorrerixColors.textMuted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (manageMode.value) {
                    // The action captures this row's item, so a tap deletes the entry shown here.
                    IconButton(onClick = HistoryDeleteAction(onDeleteHistory, item)) {
                        // A 999dp radius exceeds the pill's height, so both ends render fully
                        // rounded.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0xFFFF3D4A))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            Text(
                                text = "删除",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
    }
}
