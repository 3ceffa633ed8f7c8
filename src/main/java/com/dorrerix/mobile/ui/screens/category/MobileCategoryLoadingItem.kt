/*
 * Lazy grid item content that shows a 20 dp loading indicator spanning the full width with 12 dp
 * vertical padding.
 */
package com.dorrerix.mobile.ui.screens.category

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorrerix.mobile.ui.components.MobileLoadingBox

/**
 * Typed with a LazyGridItemScope receiver, the shape of grid item content; private, so only this
 * file can use it.
 */
private val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
    MobileLoadingBox(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), indicatorSize = 20.dp)
}
