/*
 * Searches the Open Library catalogue in pages of 50, up to three, and maps each doc to a book
 * result. The snippet is built from author and year, and a cover image is added when the doc has
 * one.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Open Library — book catalogue search via `search.json?q=…`, with author, first-publish year
 * and cover art.
 */
class OpenLibraryProvider : SearchProvider {
    override val id = "openlibrary"
    override val name = "Open Library"
    override val group = "books"
    override val kinds = setOf(ResultKind.BOOK)
    override val pageSize = 50
    override val maxPages = 3

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // The API counts pages from 1, so q.page 0 requests page=1. The fields list trims each doc
        // to the values read below.
        val body = SHttp.get(
            "https://openlibrary.org/search.json?q=${SHttp.enc(q.text)}" +
                "&limit=$pageSize&page=${q.page + 1}&fields=key,title,author_name,first_publish_year,cover_i"
        ) ?: return emptyList()
        // A response without docs yields an empty list.
        val docs = JSONObject(body).optJSONArray("docs") ?: JSONArray()
        return docs.objects().map { d ->
            val cover = d.optInt("cover_i", 0)
            AResult(
                source = "Open Library", sourceType = "book",
                title = d.optString("title"),
                url = "https://openlibrary.org" + d.optString("key"),
                snippet = d.optJSONArray("author_name")?.let { "by " + it.optString(0) }.orEmpty() +
                    d.optInt("first_publish_year", 0).let { if (it > 0) " · first published $it" else "" }.orEmpty(),
                image = if (cover > 0) "https://covers.openlibrary.org/b/id/$cover-M.jpg" else null,
                kind = ResultKind.BOOK, providerId = id,
            )
        }
    }
}
