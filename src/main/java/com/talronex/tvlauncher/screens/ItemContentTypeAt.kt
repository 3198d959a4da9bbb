/*
 * Turns a per-channel content-type function into a lookup by index over items.
 */
package com.talronex.tvlauncher.screens

class ItemContentTypeAt(
    private val contentType: (ChannelInfo) -> Any?,
    private val items: List<ChannelInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
