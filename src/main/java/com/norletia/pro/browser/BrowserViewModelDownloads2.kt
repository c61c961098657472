package com.norletia.pro.browser

import com.norletia.pro.downloads.NorletiaDownloads

// Members the media sheets call on the one BrowserViewModel.

/** Records the in-app download [id] (as the engine queued it) in the session's downloads list. */
fun BrowserViewModel.registerDownload(id: String) {
    val d = NorletiaDownloads.items.value.firstOrNull { it.id == id } ?: return
    onDownloadEnqueued(d.fileName, d.url)
}
