/*
 * Fetches one page of Marginalia web results with a keyless GET and maps each entry to a web
 * AResult. A failed fetch or a missing results array produces an empty list.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

class MarginaliaProvider : SearchProvider {
    override val id = "marginalia"; override val name = "Marginalia Search"; override val group = "web"
    override val kinds = setOf(ResultKind.WEB); override val pageSize = 50; override val maxPages = 4

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // page is 1-based
        val url = "https://api.marginalia.nu/public/search/" +
            SHttp.enc(q.text).replace("+", "%20") +
            "?count=$pageSize&page=${q.page + 1}"
        // A null response from SHttp.get ends the search with no results.
        val body = SHttp.get(url, timeoutMs = 12_000) ?: return emptyList()
        return (JSONObject(body).optJSONArray("results") ?: JSONArray()).objects().map { rr ->
            AResult(
                source = "Marginalia", category = "web index",
                title = rr.optString("title").ifBlank { rr.optString("url") },
                url = rr.optString("url"),
                snippet = rr.optString("description"),
                sourceType = "web", providerId = id,
            )
        }
    }
}
