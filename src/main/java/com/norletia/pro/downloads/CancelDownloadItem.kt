/*
 * Marks an item canceled, zeroing its speed and clearing its phase with percent -1.
 */
package com.norletia.pro.downloads

internal object CancelDownloadItem : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(speedBps = 0, status = DlStatus.CANCELED,
            phase = "", phasePct = -1)
}
