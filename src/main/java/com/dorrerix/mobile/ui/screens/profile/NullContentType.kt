package com.dorrerix.mobile.ui.screens.profile

/** items 默认的 contentType - 恒返回 null */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
