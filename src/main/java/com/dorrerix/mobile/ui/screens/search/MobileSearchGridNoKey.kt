/*
 * Grid key function returning null for every item it receives.
 */
package com.dorrerix.mobile.ui.screens.search

private object MobileSearchGridNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
