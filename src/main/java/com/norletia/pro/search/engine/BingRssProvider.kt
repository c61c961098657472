/*
 * Fetches Bing's RSS result format and maps each item to a web AResult. search only builds the
 * request and wraps the output. The companion parse does all the extraction with regular
 * expressions over the XML, so it works on any RSS string without a network call.
 */
package com.norletia.pro.search.engine

class BingRssProvider : SearchProvider {
    override val id = "bing_rss"
    override val name = "Bing"
    override val group = "web"
    override val kinds = setOf(ResultKind.WEB)
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // The first parameter is 1-based, so with a pageSize of 10, page 1 requests first=11.
        val body = SHttp.get(
            "https://www.bing.com/search?format=rss&count=$pageSize&first=${q.page * pageSize + 1}&" +
                "setlang=${q.lang}&q=${SHttp.enc(q.text)}", timeoutMs = 10000, minIntervalMs = 700) ?: return emptyList()
        // The triple fields come from parse in the order title, URL and snippet.
        return parse(body).map { AResult("Bing", "web", it.first, it.second, it.third, category = "web", providerId = id) }
    }
    companion object {
        /**
         * For each item, tag takes the first matching element and decodes five entities before
         * stripping tags, so escaped markup in a description is removed too; a missing element
         * gives an empty string.
         */
        fun parse(xml: String): List<Triple<String, String, String>> =
            Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL).findAll(xml).mapNotNull { m ->
                fun tag(t: String) = Regex("<$t>(.*?)</$t>", RegexOption.DOT_MATCHES_ALL)
                    .find(m.groupValues[1])?.groupValues?.get(1).orEmpty()
                    .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'")
                    .replace(Regex("<[^>]+>"), "").trim()
                val link = tag("link")
                // This drops empty or relative links.
                if (!link.startsWith("http")) return@mapNotNull null
                // A blank title falls back to the link itself.
                Triple(tag("title").ifBlank { link }, link, tag("description"))
            }.toList()
    }
    override val pageSize = 10
    override val maxPages = 3
}
