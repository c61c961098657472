/*
 * Marks the item completed at the given URI, with both byte counts set to size, speed at zero and
 * the phase cleared. The mime type and file name are left as they are.
 */
package com.norletia.pro.downloads

import android.net.Uri

internal class RunLocalCompleted(
    private val uri: Uri,
    private val size: Long,
) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            status = DlStatus.COMPLETED, contentUri = uri.toString(),
            downloadedBytes = size, totalBytes = size, speedBps = 0L, phase = "", phasePct = -1
        )
}
