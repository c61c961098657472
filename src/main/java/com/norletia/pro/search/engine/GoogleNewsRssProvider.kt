/*
 * Searches Google News RSS for one page of NEWS results, parses the feed with the Home RSS parser,
 * and tags each item with the resolved language and uppercase country.
 */
package com.norletia.pro.search.engine

import com.norletia.pro.home.RssParser

/**
 * NEWS — Google News RSS search. Page 0 has no date filter; pages 1 and 2
 * append `when:7d` and `when:30d`. Parsed with the Home RSS parser.
 */
class GoogleNewsRssProvider : SearchProvider {
    override val id = "gnews"; override val name = "Google News (RSS)"
    override val group = "news"; override val kinds = setOf(ResultKind.NEWS)
    override val pageSize = 100; override val maxPages = 3

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        val hl = wikiLang(q.lang)
        val gl = q.country.uppercase().ifBlank { "" }
        val edition = if (hl == "") "" + gl else hl
        // Pages 0, 1 and 2 choose the date window. Any later page has no entry, so getOrNull
        // returns null and the search returns an empty list without a request.
        val window = listOf("", "+when:7d", "+when:30d").getOrNull(q.page) ?: return emptyList()
        val xml = SHttp.get(
            "https://news.google.com/rss/search?q=${SHttp.enc(q.text)}" + window + "" + edition + "" + gl +
                "&ceid=$gl:$hl",
        ) ?: return emptyList()
        // A summary that equals the title becomes an empty snippet.
        return RssParser.parse(xml, "Google News", "news", hl, false).map { a ->
            AResult(
                source = a.source, sourceType = "news", title = a.title, url = a.url,
                snippet = a.summary.takeIf { it != a.title } ?: "", image = a.imageUrl,
                date = a.publishedAt, language = hl, country = gl,
                category = "news", kind = ResultKind.NEWS,
                providerId = id,
            )
        }
    }
}
