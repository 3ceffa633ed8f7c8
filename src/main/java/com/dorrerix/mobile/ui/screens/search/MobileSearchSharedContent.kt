package com.dorrerix.mobile.ui.screens.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorrerix.mobile.ui.components.MobileLoadingBox
import com.dorrerix.tv.ui.theme.DorrerixColors

/**
 * Shared composable lambdas used by the search screen.
 */
object MobileSearchSharedContent {

  /** Icon for clearing the search input. */
  internal val clearQueryIcon: @Composable () -> Unit = {
    Icon(
      Icons.Rounded.Close,
      "清空",
      Modifier.size(16.dp),
      DorrerixColors.textMuted,
    )
  }

  /** Icon for clearing the search history. */
  internal val clearHistoryIcon: @Composable () -> Unit = {
    Icon(
      Icons.Rounded.DeleteOutline,
      "清空历史",
      Modifier.size(18.dp),
      DorrerixColors.textMuted,
    )
  }

  /** Loading indicator shown as a grid item while more results load. */
  internal val loadingMoreItem: @Composable LazyGridItemScope.() -> Unit = {
    MobileLoadingBox(
      Modifier.fillMaxWidth().padding(vertical = 12.dp),
      20.dp,
    )
  }
}
