/*
 * Shows the download prompt for one in-page download option, or a toast when no option could be
 * built.
 */
package com.norletia.pro.browser

import com.norletia.pro.downloads.DownloadPrompt

/**
 * Post-processing of an in-page download for
 * [BrowserViewModel.onPageDownloadRequestUnsafe].
 */
internal class PageDownloadRequestTask(
    private val opt: DownloadPrompt.Option?,
    private val model: BrowserViewModel,
    private val contentDisposition: String?,
    private val referer: String?,
    private val userAgent: String?,
) {
    fun run() = with(model) {
            if (opt == null) {
                toast("This embedded file couldn't be read (malformed data: link)")
            } else {
                // Drops the last extension from the Content-Disposition filename and falls back to
                // "download" when it is missing or blank; for example, "report.v2.pdf" becomes
                // "report.v2".
                val suggested = DownloadPrompt.filenameFromDisposition(contentDisposition)
                    ?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "download"
                // The prompt offers only this one option, and the referer also serves as its page
                // URL.
                DownloadPrompt.show(
                    DownloadPrompt.Request(
                        options = listOf(opt),
                        title = suggested,
                        referer = referer,
                        pageUrl = referer,
                        userAgent = userAgent,
                        contentDisposition = contentDisposition,
                    ),
                )
            }
        }
}
