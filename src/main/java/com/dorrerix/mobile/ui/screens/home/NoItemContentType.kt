/*
 * Content-type function that returns null for every item, whatever the item is.
 */
package com.dorrerix.mobile.ui.screens.home

internal object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
