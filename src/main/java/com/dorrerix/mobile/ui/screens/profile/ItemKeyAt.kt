package com.dorrerix.mobile.ui.screens.profile

/** 按下标取列表项的 key */
class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // index must be within items, or the list lookup throws.
        return key(items[index])
    }
}
