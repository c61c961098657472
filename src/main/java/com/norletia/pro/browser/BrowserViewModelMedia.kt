package com.norletia.pro.browser

import com.norletia.pro.media.DetectedMedia
import kotlinx.coroutines.flow.update

/** Shows or hides the detected-media sheet. */
fun BrowserViewModel.openMediaSheet(open: Boolean) = _state.update { it.copy(showMediaSheet = open) }

/** Opens the "Download file" sheet for [media]; null closes it. */
fun BrowserViewModel.selectMediaForDownload(media: DetectedMedia?) = _state.update { it.copy(downloadTarget = media) }

/** Records a started download (name, url) in the page's downloads list. */
fun BrowserViewModel.onDownloadEnqueued(name: String, url: String) =
    _state.update { it.copy(downloads = listOf(name to url) + it.downloads) }
