package com.norletia.pro.search.engine

import java.net.URI

/**
 * A single search result with its per-axis scores.
 */
data class AResult(
    val source: String,
    val sourceType: String,
    val title: String,
    val url: String,
    val snippet: String = "",
    val image: String? = null,
    val date: Long = 0L,
    val language: String = "",
    val country: String = "",
    val category: String = "",
    val kind: com.norletia.pro.search.engine.ResultKind = com.norletia.pro.search.engine.ResultKind.WEB,
    val relevanceScore: Double = 0.0,
    val freshnessScore: Double = 0.0,
    val authorityScore: Double = 0.0,
    val engagementScore: Double = 0.0,
    val duplicateKey: String = "",
    val extra: Map<String, String> = emptyMap(),
    val finalScore: Double = 0.0,
    val providerId: String = ""
) {
    // Host of the url, or empty when it is missing or unparsable.
    val domain: String get() =
        runCatching { URI(url).host?.removePrefix("") ?: "" }.getOrDefault("")
}
