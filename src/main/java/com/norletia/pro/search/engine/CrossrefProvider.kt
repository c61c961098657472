/*
 * Queries the Crossref works API by keyword and maps each returned item to a PAPER result carrying
 * its title, link, journal name and publication date.
 */
package com.norletia.pro.search.engine

import org.json.JSONObject

/**
 * Crossref — scholarly work metadata (papers) searched by keyword.
 */
class CrossrefProvider : SearchProvider {
    override val id = "crossref"
    override val name = "Crossref"
    override val group = "papers"
    override val kinds = setOf(ResultKind.PAPER)
    override val pageSize = 40
    override val maxPages = 3
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // The offset is page × pageSize, so page 2 starts at 80. The select parameter limits the
        // response to the fields read below.
        val url = "https://api.crossref.org/works?query=${SHttp.enc(q.text)}" +
            "&rows=$pageSize&offset=${q.page * pageSize}" +
            "&select=DOI,title,container-title,published,author,URL"
        val text = SHttp.get(url) ?: return emptyList()
        val items = JSONObject(text).optJSONObject("message")?.optJSONArray("items") ?: return emptyList()
        return items.objects().mapNotNull { it ->
            val title = it.optJSONArray("title")?.optString(0)?.takeIf(String::isNotBlank) ?: return@mapNotNull null
            val pp = it.optJSONObject("published")?.optJSONArray("date-parts")?.optJSONArray(0)
            val ts = if (pp != null && pp.length() > 0)
                // Missing or zero month and day default to 1, so [2019] becomes "2019-01-01". No
                // date-parts gives 0.
                parseIsoDate("%04d-%02d-%02d".format(pp.optInt(0), pp.optInt(1, 1).coerceAtLeast(1), pp.optInt(2, 1).coerceAtLeast(1))) else 0L
            AResult(
                source = "Crossref", sourceType = "paper", title = title.stripHtml(),
                url = it.optString("URL").ifBlank { "https://doi.org/${it.optString("DOI")}" },
                snippet = it.optJSONArray("container-title")?.optString(0).orEmpty(),
                date = ts,
                kind = ResultKind.PAPER, providerId = id,
            )
        }
    }
}
