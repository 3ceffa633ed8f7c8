/*
 * Returns null for any item, giving every list item one shared content type.
 */
package com.dorrerix.mobile.ui.screens.home

import androidx.compose.runtime.Immutable

@Immutable
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
