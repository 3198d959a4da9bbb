/*
 * Adapts a per-result content-type function into the index-based form that lazy lists expect.
 */
package com.talronex.tvlauncher.screens

import android.net.wifi.ScanResult

class ContentTypeLambda(
    private val contentType: (ScanResult) -> Any?,
    private val items: List<ScanResult>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
