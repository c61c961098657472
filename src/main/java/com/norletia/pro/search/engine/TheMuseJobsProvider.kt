package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Muse — public job board API, no key needed. Results are filtered
 * locally on the returned fields.
 *
 * The text query picks a category automatically by keyword, and the matched
 * keywords are dropped from the final text filter so it remains useful.
 */
class TheMuseJobsProvider : SearchProvider {
    /**
     * Each search page costs up to three API calls, each filtered locally, so a page can hold
     * fewer than five matches or none.
     */
    override val id = "themuse"
    override val name = "The Muse"
    override val group = "jobs"
    override val kinds = setOf(ResultKind.JOB)
    override val pageSize = 1
    override val maxPages = 8

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Automatic categorization by keyword in the query.
        val lower = q.text.lowercase()
        // The first category with any keyword found as a whole word in the lowercased query wins,
        // so MUSE_CATS order decides ties.
        val hit = MUSE_CATS.firstOrNull { (words, _) ->
            words.any { w -> Regex("\\b${Regex.escape(w)}\\b").containsMatchIn(lower) }
        }
        // Only whitespace-separated tokens exactly equal to a keyword, ignoring case, are dropped.
        // A token with punctuation attached stays in the filter.
        val categoryParam = if (hit != null) "&category=" + SHttp.enc(hit.second) else ""
        // If we picked a category, remove its keywords from the filter.
        val filterText = if (hit == null) q.text
            else q.text.split(Regex("\\s+")).filter { w -> hit.first.none { it == w.lowercase() } }.joinToString(" ")
        val out = ArrayList<org.json.JSONObject>()
        // 3 API calls per search page (local filtering); stop early once enough results are found.
        for (i in 0 until 3) {
            // Search page q.page maps to API pages 3q to 3q+2. For example, page 2 reads API pages
            // 6, 7 and 8.
            val page = q.page * 3 + i
            // A failed request ends the loop but keeps the matches already gathered.
            val json = SHttp.get("https://www.themuse.com/api/public/jobs?page=$page&descending=true$categoryParam",
                timeoutMs = 12000) ?: break
            val results = JSONObject(json).optJSONArray("results") ?: JSONArray()
            val batch = results.objs(); if (batch.isEmpty()) break
            out.addAll(batch.filter { o ->
                JobText.matchesQuery(filterText,
                    o.optString("name"),
                    o.optJSONObject("company")?.optString("name") ?: "",
                    o.optJSONArray("categories")?.let { a -> a.objs().joinToString(" ") { it.optString("name") } } ?: "",
                    o.optJSONArray("locations")?.let { a -> a.objs().joinToString(" ") { it.optString("name") } } ?: "")
            })
            // This check runs after a whole batch is added, so the result can exceed five.
            if (out.size >= 5) break
        }
        return out.map { o ->
            val locs = o.optJSONArray("locations")?.let { a -> a.objs().joinToString("; ") { it.optString("name") } } ?: ""
            val cats = o.optJSONArray("categories")?.let { a -> a.objs().joinToString(", ") { it.optString("name") } } ?: ""
            // Only levels whose name contains "intern" become job types. Other levels are dropped.
            val levels = o.optJSONArray("levels")?.let { a -> a.objs().map { it.optString("name") } } ?: emptyList()
            val desc = o.optString("contents")
            jobResult(this, "The Muse", o.optString("name"),
                o.optJSONObject("refs")?.optString("landing_page") ?: "", desc,
                parseIsoDate(o.optString("publication_date")),
                JobText.extras(
                    company = o.optJSONObject("company")?.optString("name") ?: "",
                    location = locs, types = levels.filter { it.lowercase().contains("intern") },
                    category = cats,
                    remote = locs.contains("Remote", true) || locs.contains("Flexible", true),
                    description = desc))
        }
    }
}
