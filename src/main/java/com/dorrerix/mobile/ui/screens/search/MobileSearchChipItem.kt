/*
 * Draws the suggestion at a given index as an unselected chip; a tap hides the soft keyboard, when
 * one is available, and then submits that text.
 */
package com.dorrerix.mobile.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dorrerix.mobile.ui.components.MobileGlassChip

private class MobileSearchChipItem(
    private val items: List<String>,
    private val keyboard: SoftwareKeyboardController?,
    private val onSubmit: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this lookup throws.
        val text = items[index]
        MobileGlassChip(
            text = text,
            selected = false,
            onClick = {
                keyboard?.hide()
                onSubmit(text)
            },
        )
    }
}
