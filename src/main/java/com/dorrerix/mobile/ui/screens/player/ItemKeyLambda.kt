/*
 * Adapts a key callback that takes an index and an item into a key function that takes only the
 * index.
 */
package com.dorrerix.mobile.ui.screens.player

// itemsIndexed 的 key：按行索引取出条目，交给 key 计算该项的键。
internal class ItemKeyLambda<T>(private val key: (Int, T) -> Any, private val items: List<T>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
