/*
 * Shows a toast with one media item's label, format and formatted size.
 */
package com.norletia.pro.media

import com.norletia.pro.browser.BrowserViewModel

internal class ShowMediaInfo(
    private val media: DetectedMedia,
    private val vm: BrowserViewModel,
    private val label: String,
    private val fmt: String,
) : () -> Unit {
    override fun invoke() {
        val size = media.formatSize()
        // A blank size is shown as "size unknown".
        vm.toast("$label · $fmt · ${size.ifBlank { "size unknown" }}")
    }
}
