package com.norletia.pro.data.model

/**
 * A single bookmarked page.
 */
data class Bookmark(
    val id: String,
    val title: String,
    val url: String,
    val createdAt: Long = System.currentTimeMillis(),
    val isIncognito: Boolean = false,
    /**
     * SafeSet flag for this bookmark. Default false.
     */
    val safeSet: Boolean = false,
)
