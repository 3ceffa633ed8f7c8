/*
 * Key function that ignores its argument and always returns null.
 */
package com.dorrerix.mobile.ui.screens.search

private object MobileSearchChipsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
