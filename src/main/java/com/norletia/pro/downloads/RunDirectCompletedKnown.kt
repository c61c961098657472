/*
 * Marks the item completed using a mime type passed in directly. Total and downloaded bytes both
 * become have, speed is zeroed, the phase is cleared and phasePct is set to -1.
 */
package com.norletia.pro.downloads

import android.net.Uri

internal class RunDirectCompletedKnown(
    private val uri: Uri,
    private val name: String,
    private val mime: String,
    private val have: Long,
) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            status = DlStatus.COMPLETED, contentUri = uri.toString(),
            mime = mime, fileName = name, totalBytes = have,
            downloadedBytes = have, speedBps = 0L, phase = "", phasePct = -1
        )
}
