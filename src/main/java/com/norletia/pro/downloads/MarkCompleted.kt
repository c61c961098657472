/*
 * Marks an item completed at its content Uri, with its final name, MIME type and size.
 */
package com.norletia.pro.downloads

import android.net.Uri

internal class MarkCompleted(
    private val uri: Uri,
    private val name: String,
    private val mime: String,
    private val size: Long,
) : (DlItem) -> DlItem {
    /**
     * Downloaded bytes are set equal to the total so that progress reads as full.
     */
    override fun invoke(it: DlItem): DlItem =
        it.copy(status = DlStatus.COMPLETED, contentUri = uri.toString(),
            fileName = name, mime = mime, totalBytes = size, downloadedBytes = size, speedBps = 0L,
            phase = "", phasePct = -1)
}
