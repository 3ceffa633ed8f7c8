/*
 * Binds one drama item to a selection callback, passing that item each time this function is
 * invoked.
 */
package com.dorrerix.mobile.ui.screens.detail

import com.dorrerix.tv.data.api.VodDramaItem

class DramaItemSelectAction(
    private val onSelectVodItem: (VodDramaItem) -> Unit,
    private val item: VodDramaItem,
) : () -> Unit {
  override fun invoke() {
    onSelectVodItem(item)
  }
}
