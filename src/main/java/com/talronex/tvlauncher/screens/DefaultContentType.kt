/*
 * Maps every item to null, so all items share one content type.
 */
package com.talronex.tvlauncher.screens

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
