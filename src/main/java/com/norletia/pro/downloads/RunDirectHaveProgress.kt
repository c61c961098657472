package com.norletia.pro.downloads

import kotlin.ranges.coerceAtLeast

internal class RunDirectHaveProgress(
    private val t0: Long,
    private val startBytes: Long,
    private val item: DlItem,
) : (Long, Long) -> Unit {
    /**
     * Counts only bytes gained since startBytes, never below zero; e.g. 6,000,000 gained in 2 s
     * reports 3,000,000.
     */
    override fun invoke(have: Long, total: Long) {
        val secs = (System.nanoTime() - t0) / 1e9
        // Bytes per second for this run, reported once half a second has passed
        val speed =
            if (secs > 0.5) (have - startBytes).coerceAtLeast(0L) / secs else 0.0
        NorletiaDownloads.update(
            item.id,
            RunDirectHaveUpdate(
                total,
                have,
                speed.toLong()
            )
        )
    }
}
