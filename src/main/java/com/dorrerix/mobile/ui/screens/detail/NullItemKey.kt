/*
 * A key function that returns null for every item it receives.
 */
package com.dorrerix.mobile.ui.screens.detail

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
