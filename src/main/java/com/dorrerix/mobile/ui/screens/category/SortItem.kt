/*
 * Renders one sort option as a chip showing its label, selected when its value equals the state's
 * sort; tapping passes the value, not the label, to onSelectSort.
 */
package com.dorrerix.mobile.ui.screens.category

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorrerix.mobile.ui.components.MobileGlassChip
import com.dorrerix.tv.data.api.SortOption

class SortItem(
    val items: List<SortOption>,
    val state: MobileCategoryUiState,
    val onSelectSort: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MobileGlassChip(
            text = item.label,
            selected = state.sort == item.value,
            onClick = { onSelectSort(item.value) },
        )
    }
}
