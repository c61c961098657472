package com.norletia.pro.data.model

/**
 * One visited page in the browsing history. [visitedAt] is epoch milliseconds.
 */
data class HistoryEntry(
    val title: String,
    val url: String,
    val visitedAt: Long = System.currentTimeMillis(),
)
