/*
 * Runs a full-text search against the Wikipedia edition that wikiLang picks for the query's
 * language, and maps each hit to a reference result linking to its article. Paging uses the page
 * number times the page size as the search offset. A failed request or a missing search array
 * gives an empty list.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/** Wikipedia full-text search in the query's language. */
class WikipediaProvider : SearchProvider {
    override val id = "wikipedia"
    override val name = "Wikipedia"
    override val group = "wiki"
    override val kinds = setOf(ResultKind.WEB)
    override val pageSize = 50
    override val maxPages = 6

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        val lang = wikiLang(q.lang)
        val offset = q.page * pageSize
        val url = "https://$lang.wikipedia.org/w/api.php?action=query&list=search" +
            "&srsearch=${SHttp.enc(q.text)}&srlimit=$pageSize&sroffset=$offset" +
            "&srprop=snippet%7Ctimestamp&format=json&utf8=1"
        val body = SHttp.get(url) ?: return emptyList()
        val hits = JSONObject(body).optJSONObject("query")?.optJSONArray("search") ?: JSONArray()
        return hits.objects().map { o ->
            val title = o.optString("title")
            // Article paths use underscores for spaces, so "New York" becomes /wiki/New_York
            // before encoding.
            val page = "https://$lang.wikipedia.org/wiki/" +
                SHttp.enc(title.replace(' ', '_')).replace("+", "%20")
            AResult(
                source = name,
                sourceType = "encyclopedia",
                title = title,
                url = page,
                snippet = stripHtml(o.optString("snippet")),
                date = parseIsoDate(o.optString("timestamp")),
                language = lang,
                category = "reference",
                extra = mapOf("dateLabel" to "Last edited"),
                providerId = id
            )
        }
    }
}
