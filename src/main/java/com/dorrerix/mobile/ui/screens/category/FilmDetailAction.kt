/*
 * Binds one film to the detail callback, giving a no-argument action that opens it.
 */
package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.FilmCard

internal class FilmDetailAction(
    private val onOpenDetail: (FilmCard) -> Unit,
    private val film: FilmCard,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(film)
    }
}
