/*
 * Renders the history tab's control row in a lazy list: a status text, a manage-mode toggle and,
 * only while managing, a clear-all button. The caller holds both state values, and this row only
 * reads and writes them. Clearing does not happen here. The clear button only records a pending
 * tab so the caller can confirm first.
 */
package com.dorrerix.mobile.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrerix.mobile.ui.components.MobileOutlineButton
import com.dorrerix.tv.ui.theme.DorrerixColors

@Composable
internal fun LazyItemScope.ProfileManageRow(
    state: MobileProfileUiState,
    manageMode: MutableState<Boolean>,
    pendingClearTab: MutableState<Int?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Outside manage mode the text counts history entries, so 12 entries read as a total of
        // 12. In manage mode it becomes a danger-coloured hint about per-item delete icons.
        Text(
            text =
                if (manageMode.value) "点击右侧删除图标移除单条记录" else "共 ${state.history.size} 条观看记录",

            modifier = Modifier.weight(1f),
            color = if (manageMode.value) DorrerixColors.danger else DorrerixColors.textMuted,
            fontSize = 12.5.sp,
        )
        // One flag drives this button's label, icon and active look, and each tap flips it.
        MobileOutlineButton(
            text = if (manageMode.value) "完成" else "管理",
            icon = if (manageMode.value) Icons.Rounded.Check else Icons.Rounded.DeleteOutline,
            active = manageMode.value,
            onClick = { manageMode.value = !manageMode.value },
        )
        // The 0 written below matches the history tab index that ProfileTabChips uses.
        if (manageMode.value) {
            // Ask for confirmation before clearing the history tab.
            MobileOutlineButton(text = "清空", icon = Icons.Rounded.DeleteSweep, onClick = { pendingClearTab.value = 0 })
        }
    }
}
