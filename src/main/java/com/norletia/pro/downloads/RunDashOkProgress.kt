/*
 * Records slot k's segment and byte counts into arrays shared with the other slots, then posts an
 * update for the item that is built from the sums over all slots and the seconds elapsed since t0.
 */
package com.norletia.pro.downloads

import kotlin.collections.sum

internal class RunDashOkProgress(
    private val done: IntArray,
    private val k: Int,
    private val bytes: LongArray,
    private val t0: Long,
    private val item: DlItem,
) : (Int, Long) -> Unit {
    override fun invoke(segs: Int, segBytes: Long) {
        done[k] = segs
        bytes[k] = segBytes
        val tot = bytes.sum()
        val secs = (System.nanoTime() - t0) / 1e9
        NorletiaDownloads.update(
            item.id,
            RunDashOkProgressUpdate(
                done,
                secs,
                tot
            )
        )
    }
}
