/*
 * Calls the Brave Search REST API for one vertical fixed at construction, which defaults to web,
 * and maps its JSON results to AResults. The vertical string decides the display name, group,
 * single result kind, endpoint path and where the results sit in the response. An unrecognised
 * vertical gets the web group and WEB kind but still requests its own path and reads top-level
 * results.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

class BraveSearchProvider(private val vertical: String = "web") : SearchProvider {
    override val id = "brave"
    override val name = "Brave Search API" + if (vertical != "web") " ($vertical)" else ""
    override val group = when (vertical) { "images" -> "images"; "news" -> "news"; "videos" -> "videos"; else -> "web" }
    override val kinds = setOf(when (vertical) {
        "images" -> ResultKind.IMAGE; "news" -> ResultKind.NEWS; "videos" -> ResultKind.VIDEO; else -> ResultKind.WEB
    })
    override val keyFields = listOf("API key")
    override val keyHelp = "Subscription token from api.search.brave.com (free tier available)."
    override val pageSize = 20
    override val maxPages = 5
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        val path = if (vertical == "web") "web/search" else "$vertical/search"
        // The offset is sent as the page number itself, not multiplied by pageSize. The token is
        // looked up in keys under this provider's id and the API key field.
        val body = SHttp.get(
            "https://api.search.brave.com/res/v1/$path?q=${SHttp.enc(q.text)}&count=$pageSize&offset=${q.page}&country=${q.country.lowercase()}&search_lang=${wikiLang(q.lang)}",
            mapOf("X-Subscription-Token" to keys[id, "API key"], "Accept" to "application/json"),
            minIntervalMs = 1000
        ) ?: return emptyList()
        val o = JSONObject(body)
        // Web responses nest results under web.results, while other verticals put them at top
        // level; a missing array becomes empty.
        val r = if (vertical == "web") o.optJSONObject("web")?.optJSONArray("results") else o.optJSONArray("results")
        // The source is the hostname without www, or Brave only when meta_url is absent; the kind
        // is the single element of kinds.
        return (r ?: JSONArray()).objects().map { x ->
            AResult(x.optJSONObject("meta_url")?.optString("hostname")?.removePrefix("www.") ?: "Brave",
                vertical, x.optString("title").stripHtml(), x.optString("url"), x.optString("description").stripHtml(),
                image = x.optJSONObject("thumbnail")?.optString("src"), date = parseIsoDate(x.optString("page_age")),
                providerId = id, kind = kinds.first())
        }
    }
}
