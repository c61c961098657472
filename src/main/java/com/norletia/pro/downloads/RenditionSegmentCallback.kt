/*
 * Adapts a per-segment callback by adding the playlist's segment count as the total in each
 * report.
 */
package com.norletia.pro.downloads

import com.norletia.pro.media.HlsPlaylist

internal class RenditionSegmentCallback(
    private val onSeg: (done: Int, total: Int, bytes: Long) -> Unit,
    private val pl: HlsPlaylist.Media,
) : (Int, Long) -> Unit {
    override fun invoke(n: Int, bytes: Long) { onSeg(n, pl.segments.size, bytes) }
}
