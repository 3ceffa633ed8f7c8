/*
 * Draws three chips that switch the profile screen between history, favorites and server/version
 * views by writing 0, 1 or 2 into activeTab. Every chip also turns manage mode off, so a manage
 * session started on one tab does not carry over to another. The history and favorites chips show
 * the current list sizes from the UI state.
 */
package com.dorrerix.mobile.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.dorrerix.mobile.ui.components.MobileGlassChip

@Composable
internal fun LazyItemScope.ProfileTabChips(
    state: MobileProfileUiState,
    activeTab: MutableIntState,
    manageMode: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip is selected by comparing activeTab on recomposition, so a value outside 0 to 2
        // would leave no chip selected.
        MobileGlassChip(
            text = "观看历史 (${state.history.size})",
            selected = activeTab.intValue == 0,
            onClick = {
                activeTab.intValue = 0
                manageMode.value = false
            },
        )
        MobileGlassChip(
            text = "我的收藏 (${state.favorites.size})",
            selected = activeTab.intValue == 1,
            onClick = {
                activeTab.intValue = 1
                manageMode.value = false
            },
        )
        MobileGlassChip(
            text = "服务器与版本",
            selected = activeTab.intValue == 2,
            onClick = {
                activeTab.intValue = 2
                manageMode.value = false
            },
        )
    }
}
