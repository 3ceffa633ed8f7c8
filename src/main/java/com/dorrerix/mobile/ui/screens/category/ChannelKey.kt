/*
 * Maps an index to a key by applying the function to that channel.
 */
package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.TvChannel

class ChannelKey(
    private val key: (TvChannel) -> Any,
    private val items: List<TvChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
