package com.norletia.pro.music

/**
 * Data class, so two entries are equal only when uri, title and startMs all match.
 */
data class PlEntry(
    val uri: String,
    val title: String = "",
    /** Start offset in ms; -1 when not set */
    val startMs: Long = -1L,
)
