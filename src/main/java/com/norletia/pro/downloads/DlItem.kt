/*
 * Holds one download's request details, progress counters and status as an immutable record, and
 * derives a display percent from them; a percent of -1 means progress is unknown.
 */
package com.norletia.pro.downloads

/**
 * All fields are vals, so a progress change means building a new instance, typically with copy.
 */
data class DlItem(
    val id: String,
    val url: String,
    val title: String,
    val fileName: String,
    val mime: String,
    val source: String,
    val referer: String?,
    val userAgent: String?,
    val kind: String = "direct",
    val totalBytes: Long = -1,
    val downloadedBytes: Long = 0,
    val speedBps: Long = 0,
    val status: DlStatus = DlStatus.QUEUED,
    val error: String? = null,
    val contentUri: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val segDone: Int = 0,
    val segTotal: Int = 0,
    val audioUrl: String = "",
    val phase: String = "",
    val phasePct: Int = -1,
    val alts: String = "",
    val privateDl: Boolean = false,
    val viaTor: Boolean = false,
    val etaSec: Long? = null,
) {
    // segment-based percent for HLS/DASH when the segment count is known, byte-based percent otherwise
    val percent: Int
        get() = when {
            // COMPLETED reports 100 even when the byte or segment counters lag behind.
            status == DlStatus.COMPLETED -> 100
            (kind == "hls" || kind == "dash") && segTotal > 0 -> segDone * 100 / segTotal
            // Multiplying before dividing keeps integer precision, so 512 of 2048 bytes gives
            // 51200 / 2048 = 25, and the clamp caps overshoot past totalBytes at 100.
            totalBytes > 0 -> ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
            else -> -1
        }
}
