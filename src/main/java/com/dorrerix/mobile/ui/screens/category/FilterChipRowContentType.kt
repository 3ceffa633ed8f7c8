/*
 * Maps an index to the content type of the string at that position.
 */
package com.dorrerix.mobile.ui.screens.category

class FilterChipRowContentType(
    val contentType: (String) -> Any?,
    val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
