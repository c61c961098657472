package com.norletia.pro.search.engine

/**
 * Result fusion.
 *
 *   * CLUSTERING — results that are "the same story" (same canonical URL, or
 *     similar titles ≥60% Jaccard) are grouped; every result keeps its place
 *     and lists the other sources of its group as "also from …".
 *   * MULTI-SOURCE — anything whose group has another source gets
 *     "Multiple sources".
 *   * LABELS — "Highly relevant", "Multiple sources", "Recently published".
 *
 * Images / maps / store links / products are never clustered (they are not
 * stories), so they only get the relevance / recency labels.
 */
object Fusion {

    const val HIGHLY_RELEVANT = "Highly relevant"
    const val MULTIPLE = "Multiple sources"
    const val RECENT = "Recently published"

    /** Labels kept by [labelsOf]; anything else is dropped. */
    val ALLOWED_LABELS = setOf(HIGHLY_RELEVANT, RECENT, MULTIPLE)

    private const val RECENT_MS = 48L * 60 * 60 * 1000   // last 48 h

    fun labelsOf(r: AResult): List<String> =
        (r.extra["labels"] ?: "").split(*charArrayOf()).filter { it in ALLOWED_LABELS }
    fun alsoFrom(r: AResult): List<String> =
        (r.extra["alsoFrom"] ?: "").split(*charArrayOf()).filter { it.isNotBlank() }

    private fun clusterable(r: AResult) = r.kind !in
        setOf(ResultKind.IMAGE, ResultKind.PLACE, ResultKind.STORE_LINK, ResultKind.PRODUCT)

    /** Same story: same canonical URL, or strongly overlapping titles. */
    fun sameStory(a: AResult, b: AResult): Boolean {
        if (Dedupe.normalizeUrl(a.url) == Dedupe.normalizeUrl(b.url)) return true
        val ta = Dedupe.titleTokens(a.title); val tb = Dedupe.titleTokens(b.title)
        if (ta.size < 4 || tb.size < 4) return false
        if (Dedupe.jaccard(ta, tb) < 0.60) return false
        return true
    }

    fun fuse(items: List<AResult>, now: Long = System.currentTimeMillis()): List<AResult> {
        // ── Union-find over clusterable items ──
        val parent = IntArray(items.size) { it }
        fun find(x: Int): Int { var v = x; while (parent[v] != v) v = parent[v]; return v }
        for (i in items.indices) {
            if (!clusterable(items[i])) continue
            for (j in 0 until i) {
                if (!clusterable(items[j])) continue
                if (find(i) != find(j) && sameStory(items[i], items[j])) parent[find(i)] = find(j)
            }
        }

        // cluster root → distinct contributing source names
        val sourcesByCluster = HashMap<Int, MutableSet<String>>()
        items.forEachIndexed { i, r -> sourcesByCluster.getOrPut(find(i)) { linkedSetOf() }.add(sourceName(r)) }

        val out = ArrayList<AResult>(items.size)
        items.forEachIndexed { i, r ->
            val contributors = (sourcesByCluster[find(i)] ?: emptySet())
                .filter { !it.equals(sourceName(r), ignoreCase = true) }
            val labels = buildList {
                if (r.relevanceScore >= 0.9) add(HIGHLY_RELEVANT)
                if (r.date > 0 && now - r.date in 0..RECENT_MS) add(RECENT)
                if (contributors.isNotEmpty()) add(MULTIPLE)
            }
            val extra = r.extra.toMutableMap()
            if (labels.isNotEmpty()) extra["labels"] = labels.joinToString("|") else extra.remove("labels")
            if (contributors.isNotEmpty()) extra["alsoFrom"] = contributors.take(6).joinToString("|")
            out.add(r.copy(extra = extra))
        }
        return out
    }

    /** Source name of a result, falling back to its domain. */
    fun sourceName(r: AResult): String = r.source.ifBlank { r.domain }.trim()

    /** Number of distinct source names, counting "also from" sources too. */
    fun sourcesUsed(results: List<AResult>): Int =
        results.flatMap { listOf(sourceName(it)) + alsoFrom(it) }
            .map { it.lowercase() }.filter { it.isNotBlank() }.toSet().size
}
