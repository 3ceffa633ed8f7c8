/*
 * Returns null for every channel, so no value is supplied per item.
 */
package com.dorrerix.mobile.ui.screens.category

import com.dorrerix.tv.data.api.TvChannel

object ChannelNoKey : (TvChannel) -> Any? {
    override fun invoke(item: TvChannel): Any? = null
}
