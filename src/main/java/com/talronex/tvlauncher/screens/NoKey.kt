package com.talronex.tvlauncher.screens

/**
 * Always returns null, whatever the item, including a null one.
 */
object NoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
