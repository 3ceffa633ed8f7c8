/*
 * Maps an index to a key for the string at that position.
 */
package com.dorrerix.mobile.ui.screens.category

class FilterChipRowKey(
    val key: (String) -> Any,
    val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
