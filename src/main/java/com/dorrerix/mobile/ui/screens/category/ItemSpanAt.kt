package com.dorrerix.mobile.ui.screens.category

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dorrerix.tv.data.api.FilmCard

/** Resolves the span for the item at [index], given an items-scoped span selector. */
class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, FilmCard) -> GridItemSpan,
    private val items: List<FilmCard>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Index must lie within items; the scope passes through unchanged so the selector can read the
     * grid's line span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
