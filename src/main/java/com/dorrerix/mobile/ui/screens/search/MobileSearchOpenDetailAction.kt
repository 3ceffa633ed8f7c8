/*
 * Binds one film to an open-detail callback, giving a no-argument click action.
 */
package com.dorrerix.mobile.ui.screens.search

import com.dorrerix.tv.data.api.FilmCard

private class MobileSearchOpenDetailAction(
    private val onOpenDetail: (FilmCard) -> Unit,
    private val film: FilmCard,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(film)
    }
}
