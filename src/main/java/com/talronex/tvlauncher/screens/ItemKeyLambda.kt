/*
 * Adapts a per-result key function into an index-based key lookup over items.
 */
package com.talronex.tvlauncher.screens

import android.net.wifi.ScanResult

class ItemKeyLambda(
    private val key: (ScanResult) -> Any,
    private val items: List<ScanResult>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
