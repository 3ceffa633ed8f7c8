/*
 * Fills a horizontal lazy row with poster cards for one source group's items; clicking a card
 * passes the group's source and that item to the callback.
 */
package com.dorrerix.mobile.ui.screens.search

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dorrerix.mobile.ui.components.MobilePosterCard
import com.dorrerix.mobile.ui.components.toMobileFilmCard
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.ui.theme.DorrerixDimens

internal class MobileVodSourceRowContent(
    private val group: MobileVodSourceGroup,
    private val onOpenVodItem: (VodSourceInfo, VodDramaItem) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // The key joins source key, item id and position, so a repeated id stays distinct, e.g.
        // src_42_0 and src_42_1.
        lazyRow.items(
            count = group.items.size,
            key = { index -> "${group.source.key}_${group.items[index].id}_$index" },
        ) { index ->
            val item = group.items[index]
            // The card is converted again only when the item changes.
            val card = remember(item) { item.toMobileFilmCard() }
            MobilePosterCard(
                film = card,
                onClick = { onOpenVodItem(group.source, item) },
                modifier = Modifier.width(DorrerixDimens.carouselCardWidth),
            )
        }
    }
}
