/*
 * Turns a per-string key function into an index-based one via items[index].
 */
package com.dorrerix.mobile.ui.screens.search

private class MobileSearchChipsKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
