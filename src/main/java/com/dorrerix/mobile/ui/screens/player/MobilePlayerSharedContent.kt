/*
 * Holds reusable composable lambdas for the mobile player's back, lock, unlock and next-episode
 * icons and its recommendations header. Each is stored once as a property, so callers reuse the
 * same lambda instance instead of building a new one on every call.
 */
package com.dorrerix.mobile.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.mobile.ui.components.MobileSectionHeader

internal object MobilePlayerSharedContent {
  /**
   * Closed-lock icon with an unlock label, and the only icon here tinted gold rather than white.
   */
  internal val unlockIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Rounded.Lock,
          contentDescription = "解锁" ,
          tint = DorrerixColors.goldPrimary)
  }

  internal val backIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
          contentDescription = "返回" ,
          tint = Color.White)
  }

  /**
   * Open-lock icon with a lock-screen label, and the only one fixed at 20 dp; the others keep the
   * default Icon size.
   */
  internal val lockIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Rounded.LockOpen,
          contentDescription = "锁屏" ,
          modifier = Modifier.size(20.dp), tint = Color.White)
  }

  internal val nextEpisodeIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Rounded.SkipNext,
          contentDescription = "下一集" ,
          tint = Color.White)
  }

  /**
   * Its receiver is LazyItemScope, so it can be passed straight in as a lazy list item's content.
   */
  internal val recommendedHeader: @Composable LazyItemScope.() -> Unit = {
      MobileSectionHeader("为你推荐")
  }
}
