/*
 * Plans the effective tab, query and provider list once at construction, then gathers results in
 * rounds. Each round asks every unfinished provider for its next page on a short-lived thread
 * pool. It filters, scores, fuses and dedupes the replies, then appends them to a buffer. nextPage
 * runs up to four rounds until the buffer can fill a page, picks a diversified page and removes it
 * from the buffer. Page cursors, the done set, the dedupe history and the status map persist
 * between calls, and the buffer and seen sets are plain collections, so nextPage should be called
 * from one thread at a time.
 */
package com.norletia.pro.search.engine

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Stateful multi-provider search that serves pages of [pageSize] (default 100) results on
 * demand. Each [nextPage] fetches in parallel (under the safety budget), fuses/dedupes/
 * ranks all fetched results into a pool, then returns up to [pageSize] diverse items —
 * the remainder stays buffered, so following calls are instant until more are needed.
 */
class SearchSession(
    val query: String,
    val tab: SearchTab,
    val keys: ProviderKeys = ProviderKeys(),
    val lang: String = "en",
    val country: String = "IN",
    val filters: Set<String> = emptySet(),
    /** For [SearchTab.MORE]: the More card entry id. Plans the real tab. */
    val moreEntry: String? = null,
    providersOverride: List<SearchProvider>? = null,
    private val pageSize: Int = 100,
    private val providerTimeoutMs: Long = 12_000
) {
    var pagesServed = 0
        private set

    /**
     * True only when nothing is buffered and every provider is either in done or reports itself
     * unavailable for these keys.
     */
    val exhausted: Boolean
        get() {
            if (pool.isNotEmpty()) return false
            return providers.none { it.id !in done && it.isAvailable(keys) }
        }
    var totalServed = 0
        private set

    private val effectiveTab: SearchTab
    private val effectiveQuery: String
    val intent: QueryIntent
    val providers: List<SearchProvider>
    /**
     * The page index to request next, per provider id; a missing entry means page 0.
     */
    private val nextPageOf = ConcurrentHashMap<String, Int>()
    /**
     * Ids of providers that are never queried again: unavailable at start, returned a thin page,
     * reached maxPages, or failed.
     */
    private val done = ConcurrentHashMap.newKeySet<String>()
    private val pool = ArrayList<AResult>()
    /**
     * seenKeys and seenTitles are handed to Dedupe on every round, so later rounds are checked
     * against everything buffered or served earlier.
     */
    private val seenKeys = HashSet<String>()
    private val seenTitles = ArrayList<Set<String>>()
    val status = ConcurrentHashMap<String, ProviderStatus>()

    init {
        var t = tab
        var q = query.trim()
        var moreGroups: Set<String> = emptySet()
        // The plan picks the real tab and may add a term: a query "laptop" with plan term "deals"
        // becomes "laptop deals". The term is not added if the query already contains it, ignoring
        // case.
        if (tab == SearchTab.MORE && moreEntry != null) {
            val planRes = MoreTabs.plan(moreEntry)
            t = planRes.first
            if (planRes.second.isNotBlank() && !q.contains(planRes.second, true))
                q = "$q ${planRes.second}"
            moreGroups = MoreTabs.groups(moreEntry)
        }
        effectiveTab = t
        effectiveQuery = q
        intent = IntentDetector.detect(q)
        val base = providersOverride
            ?: ProviderRegistry.forTab(t, intent, moreGroups,
                if (t == SearchTab.SHORTS) filters else emptySet())
        // Outside SHORTS and JOBS, any filter prunes marketplace providers. For example, filters
        // {"flipkart"} drop amazon_paapi and ebay but keep flipkart and every other provider.
        providers = if (filters.isNotEmpty() && t != SearchTab.SHORTS && t != SearchTab.JOBS) base.filter { p ->
            when (p.id) {
                "amazon_paapi" -> filters.any { it.startsWith("amazon") }
                "ebay" -> filters.any { it.startsWith("ebay") }
                "flipkart" -> filters.contains("flipkart")
                else -> true
            }
        } else base
        // Marking unavailable providers done up front keeps them out of every round, and their
        // status records the reason.
        for (p in providers) {
            if (!p.isAvailable(keys)) {
                status[p.id] = ProviderStatus(p.id, p.name, "unavailable", 0, p.statusLabel(keys))
                done += p.id
            }
        }
    }

    private fun fetchRound() {
        val active = providers.filter { it.id !in done }
        if (active.isEmpty()) return
        // One thread per active provider, capped at 8, so extra providers wait in the executor
        // queue.
        val pool10 = Executors.newFixedThreadPool(active.size.coerceIn(1, 8))
        try {
            val futures = active.map { p ->
                val pi = nextPageOf[p.id] ?: 0
                p to pool10.submit(Callable {
                    p.search(
                        ProviderQuery(effectiveQuery, pi, lang, country, intent,
                            if (effectiveTab == SearchTab.SHOPPING || effectiveTab == SearchTab.ALL
                                || effectiveTab == SearchTab.JOBS)
                                filters else emptySet()), keys
                    )
                })
            }
            val fetched = ArrayList<AResult>()
            // Futures are awaited in order, and each timeout starts when waiting on that future
            // begins, so later providers can run longer in total.
            for ((p, fut) in futures) {
                val pageIdx = nextPageOf[p.id] ?: 0
                try {
                    val raw = fut.get(providerTimeoutMs, TimeUnit.MILLISECONDS)
                    val res = raw
                        .filter { it.title.isNotBlank() && it.url.startsWith("http") }
                        .filter { effectiveTab != SearchTab.JOBS
                            || JobFilters.accept(it, filters) }
                    val cur = status[p.id]?.count ?: 0
                    status[p.id] = ProviderStatus(p.id, p.name, "ok", cur + res.size)
                    nextPageOf[p.id] = pageIdx + 1
                    // Jobs tab should only stop a lane when the PROVIDER's page is
                    // thin/exhausted — accept() may drop many rows, so the
                    // filtered count alone could end the lane too early.
                    val providerCount = if (effectiveTab == SearchTab.JOBS)
                        raw.size else res.size
                    // With p.pageSize 10, a reply of 4 rows (under 5) ends the lane, as does the
                    // index reaching p.maxPages - 1.
                    if (providerCount < p.pageSize / 2 || pageIdx + 1 >= p.maxPages) done += p.id
                    res.forEachIndexed { i, r ->
                        fetched += Ranker.score(r, intent, effectiveQuery, pageIdx * p.pageSize + i)
                    }
                } catch (t: Throwable) {
                    fut.cancel(true)
                    done += p.id
                    // A provider's exception arrives wrapped, so its cause is unwrapped. The
                    // TimeoutException from get has no cause and is used itself.
                    val cause = t.cause ?: t
                    val msg = when (cause) {
                        is ProviderHttpException ->
                            if (cause.code == 403 || cause.code == 429) "Blocked / rate-limited (HTTP ${cause.code})"
                            else "HTTP ${cause.code}"
                        is TimeoutException -> "Timed out"
                        else -> cause.javaClass.simpleName
                    }
                    val cur = status[p.id]?.count ?: 0
                    status[p.id] = ProviderStatus(p.id, p.name, "failed", cur, msg)
                }
            }
            // The round's results are sorted by finalScore before fusion and deduped against
            // history, then appended to the buffer behind results still unserved.
            pool += Dedupe.dedupe(Fusion.fuse(fetched.sortedByDescending { it.finalScore }), seenKeys, seenTitles)
        } finally {
            // shutdownNow interrupts tasks still running after a timeout or failure.
            pool10.shutdownNow()
        }
    }

    /** Next page of [pageSize] results; empty list ⇒ everything is exhausted. */
    fun nextPage(): List<AResult> {
        var rounds = 0
        // A call runs at most four rounds, so it can return fewer than pageSize items even while
        // providers remain.
        while (pool.size < pageSize && rounds < 4) {
            if (providers.none { it.id !in done }) break
            fetchRound()
            rounds++
        }
        if (pool.isEmpty()) return emptyList()
        // On ALL, a query not marked fresh-sensitive or news-related gets a small news bonus
        // (0.25) plus store links (0.15). A news-related query on ALL gets 0.6 for news.
        val freshness = effectiveTab == SearchTab.ALL && !intent.freshSensitive
                && intent.primary != SearchCategory.NEWS && SearchCategory.NEWS !in intent.categories
        val bonus = when {
            effectiveTab == SearchTab.ALL && freshness -> mapOf(ResultKind.NEWS to 0.25, ResultKind.STORE_LINK to 0.15)
            effectiveTab == SearchTab.ALL -> mapOf(ResultKind.NEWS to 0.6)
            else -> emptyMap()
        }
        var page = Ranker.diversify(pool, pageSize, bonus)
        if (effectiveTab == SearchTab.LATEST)
            // Dated items come first, newest first; items with date 0 go last.
            page = page.sortedWith(compareByDescending<AResult> { it.date > 0 }.thenByDescending { it.date })
        // Served items leave the buffer by equality, and the rest wait for the next call.
        val served = page.toHashSet()
        pool.removeAll { it in served }
        pagesServed++
        totalServed += page.size
        return page
    }
}
