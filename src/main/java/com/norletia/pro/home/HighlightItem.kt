package com.norletia.pro.home

/**
 * HighlightItem — a single news-like item shown in the Home highlights.
 */
data class HighlightItem(
    val id: String,
    val title: String,
    val summary: String,
    val url: String,
    val source: String,
    val emoji: String = "🔥",
    val imageUrl: String? = null,
    val publishedAt: Long = 0L,    // used to sort items newest first
    val category: String = "top",
    val lang: String = "en",
    val isVideo: Boolean = false,
)
