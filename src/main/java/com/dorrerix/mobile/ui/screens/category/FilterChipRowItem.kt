/*
 * Renders one string option as a chip, selected when it equals selected; tapping it passes the
 * same string back to onSelect.
 */
package com.dorrerix.mobile.ui.screens.category

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorrerix.mobile.ui.components.MobileGlassChip

class FilterChipRowItem(
    val items: List<String>,
    val selected: String,
    val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MobileGlassChip(
            text = item,
            selected = selected == item,
            onClick = { onSelect(item) },
        )
    }
}
