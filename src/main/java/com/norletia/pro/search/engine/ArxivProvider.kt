/*
 * Queries the arXiv Atom API for one page of papers and turns each entry block into an AResult by
 * regular-expression extraction rather than an XML parser.
 */
package com.norletia.pro.search.engine

class ArxivProvider : SearchProvider {
    override val id = "arxiv"
    override val name = "arXiv"
    override val group = "papers"
    override val kinds = setOf(ResultKind.PAPER)
    override val pageSize = 50
    override val maxPages = 3
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Start is page times pageSize, so page 2 asks for start=100; a null body from SHttp
        // yields an empty list.
        val body = SHttp.get("https://export.arxiv.org/api/query?search_query=all:${SHttp.enc(q.text)}&start=${q.page * pageSize}&max_results=$pageSize", minIntervalMs = 3000) ?: return emptyList()
        return Regex("<entry>([\\s\\S]*?)</entry>").findAll(body).mapNotNull { m ->
            val e = m.groupValues[1]
            // Entries without an id element are skipped, and the id text becomes the result URL.
            val url = Regex("<id>([^<]+)</id>").find(e)?.groupValues?.get(1)?.trim() ?: return@mapNotNull null
            fun tag(t: String) = Regex("<$t[^>]*>([\\s\\S]*?)</$t>").find(e)?.groupValues?.get(1)?.let(::stripHtml) ?: ""
            // Only the first three author names are kept; they are placed ahead of the summary,
            // which is cut to 220 characters.
            val authors = Regex("<name>([^<]+)</name>").findAll(e).map { it.groupValues[1] }.take(3).joinToString(", ")
            AResult("arXiv", "paper", tag("title"), url, "$authors — ${tag("summary").take(220)}", date = parseIsoDate(tag("published")), kind = ResultKind.PAPER, providerId = id)
        }.toList()
    }
}
