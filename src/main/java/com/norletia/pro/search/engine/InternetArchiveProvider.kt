/*
 * Queries the Internet Archive advanced-search JSON API and turns each returned document into an
 * AResult. The optional mediaType narrows the query and also sets the provider's id, name, group
 * and result kind, so "movies" makes this a video source. search builds the URL from the query
 * text and zero-based page, fetches it through SHttp, and maps each doc to a result that links to
 * its details page and thumbnail.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/** Internet Archive advanced search. */
class InternetArchiveProvider(private val mediaType: String = "") : SearchProvider {
    override val id = if (mediaType.isBlank()) "archive" else "archive_$mediaType"
    override val name = if (mediaType == "movies") "Internet Archive (video)" else "Internet Archive"
    override val group = if (mediaType == "movies") "videos" else "archive"
    override val kinds = setOf(if (mediaType == "movies") ResultKind.VIDEO else ResultKind.WEB)
    override val pageSize = 50
    override val maxPages = 4
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // A non-blank mediaType adds a clause, so "cats" with "movies" becomes "cats AND
        // mediatype:movies" before the whole string is encoded.
        val query = q.text + if (mediaType.isBlank()) "" else " AND mediatype:$mediaType"
        // The API counts pages from one, so q.page 0 requests page=1.
        val url = "https://archive.org/advancedsearch.php?q=${SHttp.enc(query)}" +
            "&fl%5B%5D=identifier&fl%5B%5D=title&fl%5B%5D=description&fl%5B%5D=date" +
            "&fl%5B%5D=mediatype&rows=$pageSize&page=${q.page + 1}&output=json"
        // A null body gives an empty list instead of an error.
        val body = SHttp.get(url) ?: return emptyList()
        // A missing response or docs field falls back to an empty array, which yields no results.
        val docs = (JSONObject(body).optJSONObject("response")?.optJSONArray("docs") ?: JSONArray()).objects()
        return docs.map { d ->
            val id2 = d.optString("identifier")
            AResult(
                "Internet Archive", d.optString("mediatype"),
                d.optString("title").ifBlank { id2 },
                "https://archive.org/details/$id2",
                stripHtml(d.opt("description").let {
                    // When description is an array, only its first element is kept; otherwise it
                    // is stringified, with null becoming "". The text is then stripped of HTML and
                    // cut to 220 characters.
                    if (it is JSONArray) it.optString(0) else it?.toString().orEmpty() }).take(220),
                image = "https://archive.org/services/img/$id2",
                date = parseIsoDate(d.optString("date")),
                extra = mapOf("platform" to "Internet Archive"), kind = kinds.first(),
                providerId = id
            )
        }
    }
}
