/*
 * Queries Reddit's public search JSON and turns each listing child into a forum AResult whose
 * snippet sums up subreddit, votes and comments. Only the first page is ever fetched, and requests
 * go through SHttp with a two-second spacing per host.
 */
package com.norletia.pro.search.engine

import org.json.JSONObject

/**
 * Reddit search via the public JSON endpoint (no key). Polite ~1 req/2 s.
 */
class RedditProvider : SearchProvider {
    override val id = "reddit"
    override val name = "Reddit"
    override val group = "forums"
    override val kinds = setOf(ResultKind.FORUM)
    override val pageSize = 50
    override val maxPages = 1

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // maxPages is 1, so any later page returns nothing instead of repeating page one.
        if (q.page > 0) return emptyList()
        val body = SHttp.get(
            "https://www.reddit.com/search.json?q=${SHttp.enc(q.text)}&limit=$pageSize&raw_json=1",
            minIntervalMs = 2000L
        ) ?: return emptyList()
        // A missing data object or children array yields an empty list, and children without their
        // own data object are dropped.
        return JSONObject(body).optJSONObject("data")
            ?.optJSONArray("children")?.objects().orEmpty().mapNotNull { c ->
                val d = c.optJSONObject("data") ?: return@mapNotNull null
                val title = d.optString("title")
                val perma = "https://www.reddit.com" + d.optString("permalink")
                val sub = d.optString("subreddit")
                val score = d.optInt("score")
                val ncomments = d.optInt("num_comments")
                val selftext = d.optString("selftext")
                val snippet = "r/$sub · $score votes · $ncomments comments ${selftext.take(160)}"
                AResult(
                    source = "Reddit", sourceType = "forum", title = title,
                    url = perma, snippet = snippet,
                    date = (d.optDouble("created_utc", 0.0) * 1000).toLong(),
                    kind = ResultKind.FORUM, providerId = id
                )
            }
    }
}
