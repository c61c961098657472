/*
 * Holds a search engine entry and derives a letter glyph from its name and an icon host from
 * iconHost or its search URL.
 */
package com.norletia.pro.data.model

import java.net.URI

data class SearchEngine(
    val id: String,
    val name: String,
    val searchUrl: String,
    val iconEmoji: String,
    val category: EngineCategory = EngineCategory.OTHER,
    val iconHost: String = "",
    val iconColor: Long = 0xFF607D8BL,
    val parentId: String? = null,
) {
    /**
     * A blank name gives "?".
     */
    val glyph: String
        get() = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    val resolvedIconHost: String
        get() = iconHost.ifBlank {
            runCatching { URI(searchUrl.replace("norletia://", "https://norletia.local/")).host?.removePrefix("www.").orEmpty() }.getOrDefault("")
        }
}
