/*
 * Deferred action that forwards a download request to the view model. A null url becomes an empty
 * string, and the final argument is always true.
 */
package com.norletia.pro.browser

class PageDownloadAction(
    private val manager: TabWebViewManager,
    private val url: String?,
    private val userAgent: String?,
    private val disp: String?,
    private val mimeType: String?,
    private val contentLength: Long,
    private val ref: String?
) : () -> Unit {

    override fun invoke() {
        manager.vm.onPageDownloadRequest(
            url ?: "", userAgent, disp, mimeType, contentLength, ref, true
        )
    }
}
