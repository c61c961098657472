/*
 * Marks the item completed with its content URI, the mime type from the extraction result, and its
 * file name. Both byte counts become size, speed drops to zero, the phase text is cleared and
 * phasePct is set to -1.
 */
package com.norletia.pro.downloads

import android.net.Uri
import com.norletia.pro.media.AudioExtractor

internal class RunDirectCompleted(
    private val uri: Uri,
    private val res: AudioExtractor.Result,
    private val name: String,
    private val size: Long,
) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            status = DlStatus.COMPLETED, contentUri = uri.toString(),
            mime = res.mime, fileName = name, totalBytes = size,
            downloadedBytes = size, speedBps = 0L, phase = "", phasePct = -1
        )
}
