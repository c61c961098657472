package com.norletia.pro.downloads

import android.net.Uri
import com.norletia.pro.media.AudioExtractor

internal class RunDirectCompleted(
    private val uri: Uri,
    private val res: AudioExtractor.Result,
    private val name: String,
    private val size: Long,
) : (DlItem) -> DlItem {
    /**
     * Marks the item completed with the uri as a string and the mime from the result; clears speed
     * and detail.
     */
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            status = DlStatus.COMPLETED, finalUri = uri.toString(),
            supportedMime = res.mime, fileName = name, fileSize = size,
            bytesDone = size, speed = 0L, detail = "", progress = -1
        )
}
