/*
 * Fetches one page of GitHub repository search and maps each repository object to a CODE result.
 * The provider's 0-based page becomes the API's 1-based page parameter, and a failed request or a
 * body without "items" gives an empty list.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * CODE — GitHub repository search. An optional token is sent as a bearer
 * header.
 */
class GitHubProvider : SearchProvider {
    override val id = "github"; override val name = "GitHub repositories"
    override val group = "code"; override val kinds = setOf(ResultKind.CODE)
    override val pageSize = 50; override val maxPages = 3
    override val keyHelp = "Optional personal access token raises the 60 requests/hour limit."

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        val token = keys.get(id, "Token (optional)")
        // A blank token means no Authorization header is sent at all; the Accept header is added
        // in either case.
        val headers = if (token.isBlank()) emptyMap()
        else mapOf("Authorization" to "Bearer $token")
        val raw = SHttp.get(
            "https://api.github.com/search/repositories?q=${SHttp.enc(q.text)}&per_page=${pageSize}&page=${q.page + 1}",
            headers + ("Accept" to "application/vnd.github+json"),
        ) ?: return emptyList()
        return (JSONObject(raw).optJSONArray("items") ?: JSONArray()).objects().map { o ->
            val stars = o.optInt("stargazers_count")
            AResult(
                source = "", sourceType = "code",
                title = o.optString("full_name"), url = o.optString("html_url"),
                snippet = "${o.optString("description")}$stars${o.optString("language")
                    .takeIf { it.isNotBlank() && it != "null" } ?: ""}",
                date = parseIsoDate(o.optString("pushed_at")),
                kind = ResultKind.CODE,
                relevanceScore = (o.optInt("stargazers_count") / 20000.0).coerceAtMost(1.0),
                extra = mapOf("dateLabel" to "Updated"),
                providerId = id,
            )
        }
    }
}
