/*
 * Builds answer-box results in two steps: a search on the language's Wikipedia picks up to two
 * matching titles, then each title's REST summary is fetched and its extract becomes the answer
 * text. Requests for later pages return nothing, so answers appear only with the first page. A
 * failed search returns an empty list, while a failed or blank summary drops only that title.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/** Answer-box results from the summaries of the top Wikipedia articles. First page only. */
class WikipediaSummaryProvider : SearchProvider {
    override val id = "wiki_summary"
    override val name = "Wikipedia summary"
    override val group = "answer"
    override val kinds = setOf(ResultKind.ANSWER)
    override val pageSize = 3
    override val maxPages = 1

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        if (q.page > 0) return emptyList()
        val lang = wikiLang(q.lang)
        // Find the best-matching article titles, then fetch their summaries.
        val searchUrl = "https://$lang.wikipedia.org/w/api.php?action=query&list=search" +
            "&srsearch=${SHttp.enc(q.text)}&srlimit=2&format=json"
        val searchBody = SHttp.get(searchUrl) ?: return emptyList()
        val hits = JSONObject(searchBody).optJSONObject("query")?.optJSONArray("search") ?: JSONArray()
        val titles = hits.objects().map { it.optString("title") }

        return titles.mapNotNull { title ->
            val summaryUrl = "https://$lang.wikipedia.org/api/rest_v1/page/summary/" +
                SHttp.enc(title.replace(' ', '_')).replace("+", "%20")
            val body = SHttp.get(summaryUrl) ?: return@mapNotNull null
            val s = JSONObject(body)
            val extract = s.optString("extract")
            if (extract.isBlank()) return@mapNotNull null
            AResult(
                source = name,
                sourceType = "summary",
                title = s.optString("title", title),
                url = s.optJSONObject("content_urls")?.optJSONObject("desktop")?.optString("page")
                    ?: "https://$lang.wikipedia.org/wiki/$title",
                snippet = extract,
                image = s.optJSONObject("thumbnail")?.optString("source"),
                date = parseIsoDate(s.optString("timestamp")),
                language = lang,
                kind = ResultKind.ANSWER,
                extra = mapOf("dateLabel" to "Last edited"),
                providerId = id
            )
        }
    }
}
