/*
 * Returns null for every string, so no value is supplied per item.
 */
package com.dorrerix.mobile.ui.screens.category

object FilterChipRowNoKey : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
