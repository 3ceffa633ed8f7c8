package com.dorrerix.mobile.ui.screens.detail

private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item and never reads the argument.
     */
    override fun invoke(_item: Any?): Nothing? = null
}
