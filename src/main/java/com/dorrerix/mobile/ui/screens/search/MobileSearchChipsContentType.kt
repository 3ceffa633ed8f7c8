/*
 * Turns a per-string content-type function into an index-based one by reading items[index].
 */
package com.dorrerix.mobile.ui.screens.search

private class MobileSearchChipsContentType(
    private val contentType: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return contentType(item)
    }
}
