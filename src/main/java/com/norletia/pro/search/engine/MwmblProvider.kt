package com.norletia.pro.search.engine

import org.json.JSONArray

/**
 * Mwmbl web index.
 * Backend: the JSON endpoint `https://api.mwmbl.org/search?s=<query>`, which returns an
 * array of hits `{ title: [{value}...], url: "...", extract: [{value}...] }` where
 * `title`/`extract` are arrays of text spans.
 */
class MwmblProvider : SearchProvider {
    override val id = "mwmbl"
    override val name = "Mwmbl"
    override val group = "web"
    override val kinds = setOf(ResultKind.WEB)
    override val pageSize = 30
    override val maxPages = 1

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        if (q.page > 0) return emptyList()   // single page only
        // A failed fetch returns no results rather than an error.
        val body = SHttp.get("https://api.mwmbl.org/search?s=${SHttp.enc(q.text)}") ?: return emptyList()
        // The body must be a JSON array; any other shape makes JSONArray throw.
        val arr = JSONArray(body)
        // A missing title or extract array becomes an empty string through joinSpans.
        return arr.objects().map { o ->
            AResult(
                source = "Mwmbl", category = "web index",
                title = o.optJSONArray("title").joinSpans(),
                url = o.optString("url"),
                snippet = o.optJSONArray("extract").joinSpans(),
                sourceType = "web", providerId = id,
            )
        }
    }

    /** Concatenate the `value` fields of a Mwmbl span array into plain text. */
    private fun JSONArray?.joinSpans(): String =
        this?.objects()?.joinToString("") { it.optString("value") } ?: ""
}
