/*
 * Queries the Hacker News Algolia API for stories and maps each titled hit to a forum AResult that
 * links to the story and keeps its discussion page in extras.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

class HackerNewsProvider : SearchProvider {
    override val id = "hn"; override val name = "Hacker News (Algolia)"; override val group = "forums"
    override val kinds = setOf(ResultKind.FORUM, ResultKind.WEB)
    override val pageSize = 50; override val maxPages = 4
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Fresh-sensitive queries use the date-ordered endpoint instead of the relevance-ranked
        // one.
        val path = if (q.intent.freshSensitive) "search_by_date" else "search"
        val body = SHttp.get("https://hn.algolia.com/api/v1/$path?query=${SHttp.enc(q.text)}&tags=story&hitsPerPage=$pageSize&page=${q.page}") ?: return emptyList()
        val hits = (JSONObject(body).optJSONArray("hits") ?: JSONArray()).objects()
        // Hits with a blank title are dropped, and a hit with no url uses its discussion page as
        // the link.
        return hits.mapNotNull { h ->
            val title = h.optString("title").ifBlank { return@mapNotNull null }
            val discussion = "https://news.ycombinator.com/item?id=" + h.optString("objectID")
            // Engagement is points over 500, capped at 1, so 250 points gives 0.5 and 800 gives
            // 1.0; created_at_i is scaled by 1000.
            AResult("Hacker News", "forum", title, h.optString("url").ifBlank { discussion },
                "${h.optInt("points")} points · ${h.optInt("num_comments")} comments · by ${h.optString("author")}",
                date = h.optLong("created_at_i") * 1000, kind = ResultKind.FORUM, engagementScore = (h.optInt("points") / 500.0).coerceAtMost(1.0),
                extra = mapOf("discussion" to discussion), providerId = id)
        }
    }
}
