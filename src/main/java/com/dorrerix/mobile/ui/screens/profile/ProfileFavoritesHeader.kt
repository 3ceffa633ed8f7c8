/*
 * Draws the header row of the favorites tab and changes two states the caller owns: it toggles
 * manageMode and sets pendingClearTab to ask for a clear. Every label, color and icon follows
 * manageMode, so one flag switches the row between a count view and an edit view.
 */
package com.dorrerix.mobile.ui.screens.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrerix.mobile.ui.components.MobileOutlineButton
import com.dorrerix.tv.ui.theme.DorrerixColors

/** 收藏 Tab 顶部 - 计数 + 管理 + 清空 */
@Composable
internal fun LazyItemScope.ProfileFavoritesHeader(
    state: MobileProfileUiState,
    manageMode: MutableState<Boolean>,
    pendingClearTab: MutableState<Int?>,
) {

            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // Weight 1f gives the text the leftover width and pushes the buttons to the right
                // end. With 12 favorites, the text reads 共 12 部收藏影片.
                androidx.compose.material3.Text(
                    text = if (manageMode.value) "点击右侧删除图标取消收藏" else "共 ${state.favorites.size} 部收藏影片",
                    color = if (manageMode.value) DorrerixColors.danger else DorrerixColors.textMuted,
                    fontSize = 12.5.sp,
                    modifier = androidx.compose.ui.Modifier.weight(1f)
                )
                // The same button enters and leaves manage mode by flipping the flag.
                MobileOutlineButton(
                    text = if (manageMode.value) "完成" else "管理",
                    icon = if (manageMode.value) Icons.Rounded.Check else Icons.Rounded.DeleteOutline,
                    active = manageMode.value,
                    onClick = { manageMode.value = !manageMode.value }
                )
                // The clear button appears only in manage mode.
                if (manageMode.value) {
                    // It only records 1 as the pending clear target and deletes nothing itself.
                    MobileOutlineButton(
                        text = "清空",
                        icon = Icons.Rounded.DeleteSweep,
                        onClick = { pendingClearTab.value = 1 }
                    )
                }
            }

}
