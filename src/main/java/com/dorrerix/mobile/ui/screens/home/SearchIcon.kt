package com.dorrerix.mobile.ui.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dorrerix.tv.ui.theme.DorrerixColors

/**
 * 搜索图标（圆角样式，主文字颜色）。
 */
val SearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Search,
        contentDescription = "搜索",
        tint = DorrerixColors.textPrimary,
    )
}
