/*
 * Shows a synopsis collapsed to three lines with an ellipsis, plus a toggle hint below it. Tapping
 * anywhere in the column flips the expanded flag, which the caller owns, so the state lives
 * outside this item.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrerix.tv.ui.theme.DorrerixColors

@Composable
fun LazyItemScope.MobileDetailSynopsis(
    expandSynopsis: MutableState<Boolean>,
    synopsis: String,
) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
        .clickable { expandSynopsis.value = !expandSynopsis.value },
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // When expanded, the line limit becomes Int.MAX_VALUE, so the full text shows with no
      // ellipsis.
      Text(
        text = synopsis,
        color = DorrerixColors.textSecondary,
        fontSize = 13.sp,
        lineHeight = 19.sp,
        maxLines = if (expandSynopsis.value) Int.MAX_VALUE else 3,
        overflow = TextOverflow.Ellipsis,
      )
      // The hint reads collapse when expanded and expand otherwise, following the same flag.
      Text(
        text = if (expandSynopsis.value) "收起简介" else "展开简介",
        color = DorrerixColors.goldPrimary,
        fontSize = 12.sp,
      )
    }
}
