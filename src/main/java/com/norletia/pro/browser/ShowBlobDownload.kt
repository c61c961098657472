/*
 * Opens the download prompt for a captured blob with a single option.
 */
package com.norletia.pro.browser

import com.norletia.pro.downloads.DownloadPrompt

/** Show the save dialog for one captured `blob:` file. */
internal fun showBlobDownload(c: BrowserViewModel.BlobCapture, opt: DownloadPrompt.Option) {
    // With no usable filename, or a blank name once the extension is cut, the title falls back to
    // download.
    val name = DownloadPrompt.filenameFromDisposition(c.cd)?.substringBeforeLast('.')?.ifBlank { "download" } ?: "download"
    DownloadPrompt.show(DownloadPrompt.Request(title = name, pageUrl = c.pageUrl, referer = c.pageUrl, userAgent = null, options = listOf(opt), contentDisposition = c.cd))
}
