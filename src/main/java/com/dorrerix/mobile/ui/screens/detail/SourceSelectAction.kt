/*
 * Binds one source to a selection callback, passing only its key when invoked.
 */
package com.dorrerix.mobile.ui.screens.detail

import com.dorrerix.tv.data.api.VodSourceInfo

class SourceSelectAction(
    private val onSelectSource: (String) -> Unit,
    private val src: VodSourceInfo,
) : () -> Unit {
  override fun invoke() {
    onSelectSource(src.key)
  }
}
