package com.norletia.pro.nextgen

import com.norletia.pro.ai.Extractive
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.Fusion

/**
 * Research helper: given results with snippets, extract quotable
 * sentences and key facts (prices/dates) with sources attached.
 */
object ResearchEngine {
    data class Quote(val text: String, val source: String, val url: String)

    /** Top informative sentences across all results, quotable with source. */
    fun extractive(results: List<AResult>, query: String, n: Int = 6): List<Quote> {
        val pool = LinkedHashMap<String, AResult>()
        /**
         * putIfAbsent keeps the first result as the source of a repeated sentence, in insertion
         * order.
         */
        for (r in results) for (s in Extractive.sentences(r.snippet)) pool.putIfAbsent(s, r)
        if (pool.isEmpty()) return emptyList()
        /**
         * Words of two letters or fewer are ignored, so a query like "is it ok" yields no terms.
         */
        val terms = query.lowercase().split(Regex("\\W+")).filter { it.length > 2 }
        val picked = Extractive.summarize(pool.keys.joinToString(" "), n, terms)
        return picked.mapNotNull { sent ->
            // Fall back to a partial match when the summary altered the sentence
            val owner = pool[sent] ?: pool.entries.firstOrNull { it.key.contains(sent) || sent.contains(it.key) }?.value
            owner?.let { Quote(sent, Fusion.sourceName(it), it.url) }
        }
    }

    fun keyFacts(results: List<AResult>, max: Int = 10): List<Quote> {
        val out = ArrayList<Quote>()
        for (r in results) {
            // Each result adds at most two prices and two dates, and max is checked only after a
            // whole result, so out can pass max before take trims it.
            for (p in Extractive.prices(r.snippet, 2))
                out.add(Quote("${p.first} — ${p.second}", Fusion.sourceName(r), r.url))
            for (d in Extractive.dates(r.snippet, 2))
                out.add(Quote("${d.first} — ${d.second}", Fusion.sourceName(r), r.url))
            if (out.size >= max) break
        }
        return out.distinctBy { it.text }.take(max)
    }
}
