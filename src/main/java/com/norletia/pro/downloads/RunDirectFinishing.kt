/*
 * Pins both byte counts to have, zeroes speed, and shows the finishing phase with phasePct -1, the
 * same value the completed updates use.
 */
package com.norletia.pro.downloads

internal class RunDirectFinishing(private val have: Long) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            totalBytes = have, downloadedBytes = have, speedBps = 0L,
            phase = "Finishing…", phasePct = -1
        )
}
