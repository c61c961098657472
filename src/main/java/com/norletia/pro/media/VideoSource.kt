/*
 * Holds one video stream as a value: its URL, type labels, format, pixel height, byte size and
 * separate audio URL.
 */
package com.norletia.pro.media

/**
 * Unless a caller passes them, heightPx stays 0 and sizeBytes stays -1.
 */
data class VideoSource(
    val url: String,
    val mime: String = "",
    val label: String = "",
    val kind: String = "direct",
    val format: String = "mp4",
    val heightPx: Int = 0,
    val sizeBytes: Long = -1L,
    val audioUrl: String = "",
)
