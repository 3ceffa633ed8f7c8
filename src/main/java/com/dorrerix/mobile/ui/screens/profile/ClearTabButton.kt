/*
 * Shows the confirm button for clearing a list. One click clears the pending clear target, leaves
 * manage mode, and then empties either history or favorites.
 */
package com.dorrerix.mobile.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 清空确认按钮 - 重置管理状态后根据当前清空 tab 派发 onClearHistory / onClearFavorites */
@Composable
internal fun ClearTabButton(
    clearTab: Int,
    onClearHistory: () -> Unit,
    onClearFavorites: () -> Unit,
    pendingClearTab: MutableState<Int?>,
    manageMode: MutableState<Boolean>,
) {

            // Both states are reset before the callback runs. clearTab 0 clears history, and any
            // other value clears favorites.
            androidx.compose.material3.TextButton(onClick = {
                pendingClearTab.value = null
                manageMode.value = false
                if (clearTab == 0) onClearHistory() else onClearFavorites()
            }) {
                Text("清空")
            }

}
