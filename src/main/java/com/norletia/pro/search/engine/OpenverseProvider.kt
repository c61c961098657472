/*
 * Queries the Openverse image endpoint for one page and maps each JSON entry to an IMAGE AResult.
 * A null response body or a missing results array yields an empty list. Blank fields fall back to
 * sibling fields or fixed defaults.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/** Creative Commons image search via the Openverse API. */
class OpenverseProvider : SearchProvider {
    override val id = "openverse"
    override val name = "Openverse images"
    override val group = "images"
    override val kinds = setOf(ResultKind.IMAGE)
    override val pageSize = 20
    override val maxPages = 10

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // The query's page index is zero-based but is sent as one-based, so q.page 2 becomes
        // page=3.
        val url = "https://api.openverse.org/v1/images/?q=${SHttp.enc(q.text)}&page_size=$pageSize&page=${q.page + 1}"
        val body = SHttp.get(url) ?: return emptyList()
        return (JSONObject(body).optJSONArray("results") ?: JSONArray()).objects().map { o ->
            val license = o.optString("license").uppercase()
            // url prefers the landing page over the raw file, and image prefers the thumbnail.
            // extra keeps the raw file as full. width and height become "0" when absent, since
            // optInt defaults to 0.
            AResult(
                providerId = id,
                source = o.optString("source").replaceFirstChar { it.uppercase() }.ifBlank { "Openverse" },
                sourceType = "image",
                title = o.optString("title").ifBlank { q.text },
                url = o.optString("foreign_landing_url").ifBlank { o.optString("url") },
                snippet = "by ${o.optString("creator").ifBlank { "unknown" }} · $license license",
                image = o.optString("thumbnail").ifBlank { o.optString("url") },
                kind = ResultKind.IMAGE,
                extra = mapOf("width" to o.optInt("width").toString(),
                    "height" to o.optInt("height").toString(),
                    "full" to o.optString("url"))
            )
        }
    }
}
