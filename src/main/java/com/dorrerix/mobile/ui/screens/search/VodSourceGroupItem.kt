/*
 * Draws one source's result group in a vertical lazy list. A header row shows a gold bar, the
 * source name, and either a loading spinner or a result count. Below it, only when the group has
 * items, a horizontal lazy row lists those items.
 */
package com.dorrerix.mobile.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.ui.theme.DorrerixColors

/**
 * Holds the full group list and the click callback. Because invoke is an extension on
 * LazyItemScope, it is called inside a lazy list's item block with that item's index.
 */
private class VodSourceGroupItem(
    private val items: List<MobileVodSourceGroup>,
    private val onOpenVodItem: (VodSourceInfo, VodDramaItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index is not within items.size, so the caller must pass indices of this same
        // list.
        val group = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // 源分组头：金条 + 源名 + 状态（检索中 / 条数）。
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.width(3.dp).height(14.dp)
                        .background(DorrerixColors.goldPrimary),
                )
                Text(
                    text = group.source.name.ifBlank { group.source.key },
                    color = DorrerixColors.textPrimary,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // While loading is true, the spinner and label take the count's place, so the
                // count shows only after loading turns false.
                if (group.loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(13.dp),
                        color = DorrerixColors.goldPrimary,
                        strokeWidth = 1.8.dp,
                    )
                    Text(
                        text = "检索中…",
                        color = DorrerixColors.textMuted,
                        fontSize = 12.sp,
                    )
                } else {
                    // Shows the current item count: five results give 5 条, and a finished group
                    // with no results gives 0 条.
                    Text(
                        text = "${group.items.size} 条",
                        color = DorrerixColors.goldPrimary,
                        fontSize = 12.sp,
                    )
                }
            }

            // An empty group draws only its header, so a source that is still loading and has no
            // hits yet shows just the spinner row.
            if (group.items.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The result of this call is itself called with this LazyRow's list scope as
                    // its argument.
                    MobileVodSourceRowContent(
                        group = group,
                        onOpenVodItem = onOpenVodItem,
                    )(this)
                }
            }
        }
    }
}
