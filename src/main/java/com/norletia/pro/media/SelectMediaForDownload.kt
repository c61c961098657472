/*
 * Wraps one media item as a no-argument action that passes it to the view model's download
 * selection when invoked.
 */
package com.norletia.pro.media

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.onDownloadEnqueued
import com.norletia.pro.browser.openMediaSheet
import com.norletia.pro.browser.selectMediaForDownload

internal class SelectMediaForDownload(
    private val vm: BrowserViewModel,
    private val media: DetectedMedia,
) : () -> Unit {
    override fun invoke() {
        vm.selectMediaForDownload(media)
    }
}
