/*
 * Binds one related film to the open callback, giving a click action that takes no arguments.
 */
package com.dorrerix.mobile.ui.screens.detail

import com.dorrerix.tv.data.api.FilmCard

internal class OpenRelatedAction(
    private val onOpenRelated: (FilmCard) -> Unit,
    private val rel: FilmCard,
) : () -> Unit {
    override fun invoke() {
        onOpenRelated(rel)
    }
}
