/*
 * A content-type function that returns null for every item.
 */
package com.dorrerix.mobile.ui.screens.detail

object MobileDetailNoContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
