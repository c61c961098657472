/*
 * Applies a progress snapshot to an item. segDone is the sum of the done array, and speed is bytes
 * divided by seconds once more than one second has passed (for example 3,000,000 bytes in 2 s
 * gives 1,500,000), otherwise 0.
 */
package com.norletia.pro.downloads

import kotlin.collections.sum

internal class RunDashOkProgressUpdate(
    private val done: IntArray,
    private val secs: Double,
    private val bytesDone: Long,
) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            segDone = done.sum(),
            downloadedBytes = bytesDone,
            speedBps = if (secs > 1) (bytesDone / secs).toLong() else 0L,
        )
}
