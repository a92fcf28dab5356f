/*
 * A content-type function that returns null for any item it receives.
 */
package com.lordania.partner.ui

object NoContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
