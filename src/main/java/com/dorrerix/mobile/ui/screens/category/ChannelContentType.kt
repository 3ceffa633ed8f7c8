/*
 * Maps an index to a content type by applying the function to the channel at that position.
 */
package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.TvChannel

class ChannelContentType(
    private val contentType: (TvChannel) -> Any?,
    private val items: List<TvChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
