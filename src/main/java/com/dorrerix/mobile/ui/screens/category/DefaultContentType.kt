package com.dorrerix.mobile.ui.screens.category

/**
 * Stateless singleton, so every use shares one instance.
 */
object DefaultContentType : (Any?) -> Any? {
    // Default content type selector of `items(...)`: every item gets `null`.
    override fun invoke(value: Any?): Any? = null
}
