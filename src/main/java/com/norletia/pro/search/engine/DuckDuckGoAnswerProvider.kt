/*
 * Queries the DuckDuckGo Instant Answer JSON endpoint and turns its response into results. search
 * adds an abstract result, a direct-answer result and one result per usable related topic, in that
 * order, and only for the first page. Missing JSON fields read as empty strings through optString,
 * so each result is added only when its required text and URL are non-blank.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * DuckDuckGo Instant Answer — knowledge panels, direct answers, related topics.
 */
class DuckDuckGoAnswerProvider : SearchProvider {
    override val id = ""
    override val name = "DuckDuckGo Instant Answer"
    override val group = "answer"
    override val kinds = setOf(ResultKind.ANSWER, ResultKind.WEB)
    override val pageSize = 20
    override val maxPages = 1

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Only page 0 is answered and later pages return nothing, matching maxPages of 1.
        if (q.page > 0) return emptyList()
        // A null body from SHttp.get ends the search with no results.
        val body = SHttp.get(
            "https://api.duckduckgo.com/?q=${SHttp.enc(q.text)}&format=json&no_html=1&skip_disambig=1&t=avianspro",
        ) ?: return emptyList()
        val j = JSONObject(body)
        val out = ArrayList<AResult>()

        val abstract = j.optString("AbstractText")
        val absUrl = j.optString("AbstractURL")
        if (abstract.isNotBlank() && absUrl.isNotBlank()) {
            out.add(
                AResult(
                    source = j.optString("AbstractSource").ifBlank { "DuckDuckGo" },
                    category = "instant answer",
                    title = j.optString("Heading").ifBlank { q.text },
                    url = absUrl,
                    snippet = abstract,
                    image = j.optString("Image").takeIf { it.isNotBlank() }?.let {
                        // Relative image paths such as /i/x.png are resolved against
                        // duckduckgo.com, and absolute ones pass through unchanged.
                        if (it.startsWith("/")) "https://duckduckgo.com$it" else it
                    },
                    sourceType = "answer",
                    kind = ResultKind.ANSWER,
                    providerId = id,
                ),
            )
        }
        // A direct answer has no page of its own, so it links to the DuckDuckGo search for the
        // query and uses up to 140 characters of itself as its title.
        val answer = j.optString("Answer")
        if (answer.isNotBlank()) {
            out.add(
                AResult(
                    "DuckDuckGo", "instant answer", answer.take(140),
                    "https://duckduckgo.com/?q=${SHttp.enc(q.text)}", answer,
                    kind = ResultKind.ANSWER, providerId = id,
                ),
            )
        }
        for (topic in (j.optJSONArray("RelatedTopics") ?: JSONArray()).objects()) {
            val text = topic.optString("Text")
            val url = topic.optString("FirstURL")
            if (text.isNotBlank() && url.isNotBlank()) {
                // The title keeps only the text before the first " - ", cut to 120 characters, and
                // the full text becomes the snippet.
                out.add(
                    AResult(
                        "DuckDuckGo", "related topic", text.substringBefore(" - ").take(120),
                        url, text, providerId = id,
                    ),
                )
            }
        }
        return out
    }
}
