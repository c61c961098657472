/*
 * Writes the reported total, downloaded bytes and speed onto the item, leaving the phase fields
 * unchanged.
 */
package com.norletia.pro.downloads

internal class RunDirectHaveUpdate(
    private val tot: Long,
    private val h: Long,
    private val speed: Long,
) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(totalBytes = tot, downloadedBytes = h, speedBps = speed)
}
