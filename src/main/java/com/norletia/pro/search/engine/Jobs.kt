/*
 * Shared helpers that the job providers use to read org.json arrays and to build job-kind results.
 * A provider lists the array entries with objs or strings, then passes each job's fields to
 * jobResult, which normalises them into an AResult. MUSE_CATS is a keyword-to-category table.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * optJSONObject gives null for entries that are not objects, and mapNotNull drops them, so mixed
 * arrays yield only their objects.
 */
internal fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * A null array gives an empty list, and blank or missing entries are filtered out.
 */
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/**
 * Title and snippet have HTML stripped, and the snippet is cut to 260 characters after stripping.
 * "dateLabel" is added last, so it overrides any dateLabel already in extra.
 */
internal fun jobResult(
    p: SearchProvider, source: String, title: String, url: String, snippet: String,
    posted: Long, extra: Map<String, String>,
): AResult = AResult(
    source = source, category = "job", title = title.stripHtml(), url = url,
    snippet = snippet.stripHtml().take(260),
    date = posted, sourceType = "jobs", kind = ResultKind.JOB,
    extra = extra + ("dateLabel" to "Posted"),
    providerId = p.id,
)

/**
 * Each pair links a list of lowercase keywords to one category label.
 */
internal val MUSE_CATS = listOf(
    listOf("developer", "software", "programmer", "engineer", "android", "ios", "backend", "frontend", "full stack", "devops", "coder") to "Software Engineering",
    listOf("data", "analyst", "analytics", "machine learning", "ml", "ai") to "Data and Analytics",
    listOf("designer", "design", "ux", "ui") to "Design and UX",
    listOf("finance", "accountant", "accounting", "audit") to "Accounting and Finance",
    listOf("nurse", "doctor", "pharmacist", "health", "medical") to "Healthcare",
    listOf("teacher", "tutor", "education", "professor") to "Education",
    listOf("marketing", "seo") to "Marketing",
    listOf("sales") to "Sales",
)
