/*
 * Turns a per-channel key function into a lookup by index over items.
 */
package com.talronex.tvlauncher.screens

class ItemKeyAt(
    private val key: (ChannelInfo) -> Any,
    private val items: List<ChannelInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
