/*
 * Queries the Mojeek search API with the stored key and maps the JSON results into web AResults.
 * Paging is expressed as a 1-based start offset.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

class MojeekProvider : SearchProvider {
    override val id = "mojeek"; override val name = "Mojeek API"; override val group = "web"
    override val kinds = setOf(ResultKind.WEB); override val pageSize = 50; override val maxPages = 4
    override val keyFields = listOf("API key"); override val keyHelp = "Mojeek Search API key (mojeek.com/services/search/web-search-api)."

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        val key = keys.get(id, "API key")
        val url = "https://api.mojeek.com/search?q=${SHttp.enc(q.text)}" +
            "&api_key=${SHttp.enc(key)}&fmt=json&t=$pageSize&s=${q.page * pageSize + 1}"
        // A null response gives an empty list.
        val response = SHttp.get(url) ?: return emptyList()
        // Results are nested under "response", and a missing object or array yields no results.
        val arr = JSONObject(response).optJSONObject("response")?.optJSONArray("results")
        return (arr ?: JSONArray()).objects().map { rr ->
            AResult(
                source = "Mojeek", sourceType = "web", title = rr.optString("title"),
                url = rr.optString("url"), snippet = rr.optString("desc"),
                date = rr.optLong("date", 0) * 1000,
                providerId = id,
            )
        }
    }
}
