/*
 * Holds one search hit as an immutable value; only id, title, url, snippet and source must be
 * passed, and the rest take defaults.
 */
package com.norletia.pro.data.model

data class SearchResultItem(
    val id: String,
    val title: String,
    val url: String,
    val snippet: String,
    val source: String,
    val type: NorletiaResultTab = NorletiaResultTab.ALL,
    val imageUrl: String? = null,
    val engineId: String = "",
    val sources: List<String> = emptyList(),
    val score: Int = 0
)
