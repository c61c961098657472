package com.norletia.pro.search.engine

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** Epoch ms of an ISO-8601 date or date-time ("2024-05-01", "…T10:00:00Z", "…+02:00"); 0 when unreadable. */
fun parseIsoDate(s: String?): Long {
    val t = s?.trim().orEmpty()
    if (t.isEmpty()) return 0L
    return runCatching { Instant.parse(t).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(t).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli() }
        .recoverCatching { LocalDate.parse(t.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }
        .getOrDefault(0L)
}

/** Plain text of an HTML fragment: tags dropped, common entities decoded, spaces collapsed. */
fun stripHtml(h: String): String {
    val noTags = Regex("<[^>]+>").replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>").replace(h, " "), " ")
    val text = noTags.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'").replace("&amp;", "&")
    return Regex("\\s+").replace(text, " ").trim()
}

@JvmName("stripHtmlOf")
fun String.stripHtml(): String = stripHtml(this)
