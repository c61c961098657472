/*
 * Scores each search result and then picks a varied final list. score() combines lexical
 * relevance, freshness, domain authority, a weight from the result's position in its provider's
 * list, an intent-based boost and engagement into finalScore. diversify() then takes those scored
 * results and greedily picks up to take items. Each pick is penalized for repeated sources and for
 * kinds over their share.
 */
package com.norletia.pro.search.engine

// ─── Ranking ─────────────────────────────────────────
// Scores relevance + freshness + authority + provider rank, then
// re-ranks with source and kind diversity.

object Ranker {

    /**
     * Matched by exact domain or any subdomain of it; unlisted domains fall back to suffix tiers
     * in authorityOf.
     */
    private val AUTHORITY = mapOf(
        "wikipedia.org" to 0.95, "github.com" to 0.90, "stackoverflow.com" to 0.90,
        "developer.android.com" to 0.95, "bbc.co.uk" to 0.90, "bbc.com" to 0.90,
        "reuters.com" to 0.92, "apnews.com" to 0.90, "theguardian.com" to 0.85,
        "nytimes.com" to 0.88, "thehindu.com" to 0.85, "ndtv.com" to 0.80,
        "arxiv.org" to 0.85, "nature.com" to 0.90, "archive.org" to 0.80,
        "openlibrary.org" to 0.75, "news.ycombinator.com" to 0.70,
        "reddit.com" to 0.65, "youtube.com" to 0.80, "dailymotion.com" to 0.65,
        "openstreetmap.org" to 0.85, "mozilla.org" to 0.90,
    )

    fun authorityOf(domain: String): Double {
        val d = domain.lowercase()
        // mapOf keeps insertion order, so the first listed match wins. "m.youtube.com" matches
        // through ".youtube.com", but "notyoutube.com" does not.
        for ((k, v) in AUTHORITY) if (d == k || d.endsWith(".$k")) return v
        if (d.endsWith(".gov") || d.endsWith(".gov.in") || d.endsWith(".edu") || d.endsWith(".ac.in")) return 0.85
        if (d.endsWith(".org")) return 0.6
        return 0.5
    }

    /** Lexical relevance, clamped to 0..1.5. */
    fun relevance(r: AResult, terms: List<String>, rawQuery: String): Double {
        // With no terms, every result gets the same flat 0.3.
        if (terms.isEmpty()) return 0.3
        val t = r.title.lowercase()
        val s = r.snippet.lowercase()
        val u = r.url.lowercase()
        var hits = 0.0
        // Each term counts only its best field: title 1.0, else snippet 0.5, else URL 0.3. Text is
        // lowercased but terms are not, so only lowercase terms can match.
        for (term in terms) {
            if (t.contains(term)) hits += 1.0
            else if (s.contains(term)) hits += 0.5
            else if (u.contains(term)) hits += 0.3
        }
        // Example: two terms, one in the title and one only in the snippet, give 1.5 / 2 = 0.75.
        var score = hits / terms.size
        val q = rawQuery.trim().lowercase()
        // Whole-query bonuses need more than 3 characters: 0.35 if the query appears in the title,
        // plus 0.15 if the title equals it, so the maximum is 1.0 + 0.5 = 1.5.
        if (q.length > 3 && t.contains(q)) score += 0.35
        if (q.length > 3 && t == q) score += 0.15
        return score.coerceIn(0.0, 1.5)
    }

    /** Intent type boost so e.g. product intent surfaces commerce results. */
    private fun intentBoost(kind: ResultKind, intent: QueryIntent): Double = when (kind) {
        // Boosts range from -0.2 to 0.3; off-intent commerce, place, code, paper and book results
        // are pushed down.
        ResultKind.NEWS -> if (intent.categories.contains(SearchCategory.NEWS)) 0.25 else 0.0
        ResultKind.PRODUCT, ResultKind.STORE_LINK -> if (intent.isProduct) 0.25 else -0.1
        ResultKind.PLACE -> if (intent.isLocal) 0.3 else -0.2
        ResultKind.CODE -> if (intent.isCode) 0.25 else -0.05
        ResultKind.ANSWER -> if (intent.isQuestion) 0.3 else 0.1
        ResultKind.VIDEO, ResultKind.SHORT -> if (intent.categories.contains(SearchCategory.VIDEO)) 0.2 else 0.0
        ResultKind.IMAGE -> if (intent.categories.contains(SearchCategory.IMAGE)) 0.2 else 0.0
        ResultKind.PAPER -> if (intent.categories.contains(SearchCategory.ACADEMIC)) 0.25 else -0.05
        ResultKind.BOOK -> if (intent.categories.contains(SearchCategory.BOOK)) 0.25 else -0.05
        else -> 0.0
    }

    fun score(
        r: AResult,
        intent: QueryIntent,
        rawQuery: String,
        providerRank: Int,
    ): AResult {
        val rel = relevance(r, intent.terms, rawQuery)
        val fresh = freshness(r.date)
        val auth = authorityOf(r.domain)
        // Weight decays with the position inside the provider's own list.
        val rrf = 1.0 / ((providerRank / 10.0) + 1.0)
        // Freshness adds to the score only for fresh-sensitive intents.
        val freshW = if (intent.freshSensitive) 0.45 else 0.0
        val score = rel * 1.0 +
            rrf * 0.35 +
            auth * 0.25 +
            fresh * freshW +
            intentBoost(r.kind, intent) +
            r.engagementScore * 0.1
        // Returns a copy carrying the component scores; the input result is left as is.
        return r.copy(
            relevanceScore = rel,
            freshnessScore = fresh,
            authorityScore = auth,
            finalScore = score,
        )
    }

    /**
     * Greedy re-rank: each round looks at the best 60 remaining items,
     * lowers an item's score by 0.06 for every earlier pick from the same
     * source, and by 10 once its kind has reached its [kindShare] fraction
     * of [take]. Penalized items can still be picked later.
     */
    fun diversify(
        items: List<AResult>,
        take: Int,
        kindShare: Map<ResultKind, Double> = emptyMap(),
    ): List<AResult> {
        // The sort is stable, so ties keep their input order.
        val pool = items.sortedByDescending { it.finalScore }.toMutableList()
        val srcCount = HashMap<String, Int>()
        val kindCount = HashMap<ResultKind, Int>()
        val out = ArrayList<AResult>(take)
        while (out.size < take && pool.isNotEmpty()) {
            // Only the top of the pool is considered each round.
            val look = pool.size.coerceAtMost(60)
            var bestIdx = 0
            var bestScore = Double.NEGATIVE_INFINITY
            for (i in 0 until look) {
                val r = pool[i]
                val repeats = srcCount[r.source] ?: 0
                var s = r.finalScore - repeats * 0.06
                // Kind cap: heavily penalize over-share.
                val share = kindShare[r.kind]
                if (share != null) {
                    val taken = kindCount[r.kind] ?: 0
                    // Example: take 20 and share 0.25 give a cap of 5. A share whose product
                    // truncates to 0 penalizes that kind from the first round.
                    if (taken >= (take * share).toInt()) s -= 10.0
                }
                // The strict comparison makes ties go to the earlier, higher-scored item.
                if (s > bestScore) { bestScore = s; bestIdx = i }
            }
            val chosen = pool.removeAt(bestIdx)
            // Counts are updated after each pick, so later rounds see the new repeats.
            srcCount[chosen.source] = (srcCount[chosen.source] ?: 0) + 1
            kindCount[chosen.kind] = (kindCount[chosen.kind] ?: 0) + 1
            out.add(chosen)
        }
        return out
    }

    /** Freshness 0..1 from epoch ms (rough bands). */
    fun freshness(date: Long, now: Long = System.currentTimeMillis()): Double {
        if (date <= 0) return 0.0
        // Example: a result 30 hours old falls in the under-72 band and scores 0.65. A date in the
        // future scores 0.
        val hours = (now - date) / 3_600_000.0
        return when {
            hours < 0 -> 0.0
            hours < 6 -> 1.0
            hours < 24 -> 0.85
            hours < 72 -> 0.65
            // 24 * 14 hours is two weeks, and 24 * 90 hours is ninety days.
            hours < 24 * 14 -> 0.4
            hours < 24 * 90 -> 0.2
            else -> 0.05
        }
    }
}
