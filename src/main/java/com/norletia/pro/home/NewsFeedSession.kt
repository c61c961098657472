package com.norletia.pro.home

import kotlin.math.min

/** One paginated pull of news feeds:
 *  • the source plan comes from [prefs] once, so pagination never mixes
 *    configurations
 *  • the clusterer lives in the session, so later batches never show a
 *    story that an earlier one already did */
class NewsFeedSession(
    val prefs: NewsPrefs,
    private val fetcher: (url: String) -> String? = NewsHttp::get,
) {
    /**
     * The plan is built once, so prefs changes made after construction don't affect this session.
     */
    private val plan: List<Pair<String, String>> = NewsSources.plan(prefs)  // (label, url)
    var exhausted = false
        private set
    /** Feeds whose fetch or parse failed. */
    @Volatile
    var failedFeeds = 0
        private set
    private val failLock = Any()
    private var cursor = 0   // next feed in the plan

    private fun catOf(url: String): String = NewsSources.categories.firstOrNull {
        // The first category named in the URL, case-insensitively, wins; otherwise the category is
        // top.
        url.contains(it, true) || url.contains("topic/${it.uppercase()}")
    } ?: "top"

    private fun langOf(url: String): String {
        // For ceid=MX:es-419 this captures es-419, which maps to es.
        val hl = Regex("ceid=[A-Z]+:([A-Za-z]+(?:-[A-Za-z0-9]+)?)").find(url)?.groupValues?.get(1)
        if (hl != null) return when (hl) {
            "es-419" -> "es"
            "pt-150", "pt-419" -> "pt"
            "zh-Hans" -> "zh-CN"
            "zh-Hant" -> "zh-TW"
            else -> hl
        }
        // Without a ceid, the first language of the source listing this URL is used, else en.
        return NewsSources.all.firstOrNull { url in it.feeds.values }?.langs?.firstOrNull() ?: "en"
    }

    private val clusterer = StoryClusterer()
    private val pool = mutableListOf<HighlightItem>()   // admitted items not yet handed out
    val totalUnique get() = clusterer.size

    /** Fetch feeds, [parallel] at a time, until ≥ [size] admitted items exist.
     *  Returns the batch; [exhausted] = the source plan is spent. */
    @Synchronized
    fun nextBatch(size: Int = 200, parallel: Int = 8): List<HighlightItem> {
        while (pool.size < size && cursor < plan.size) {
            val slice = plan.subList(cursor, min(plan.size, cursor + parallel))
            cursor += slice.size
            val started = slice.map { (label, url) ->
                val th = arrayOfNulls<List<HighlightItem>>(1)
                val thread = Thread {
                    th[0] = try {
                        val body = fetcher(url)
                        if (body == null) {
                            // The lock makes the increment atomic across worker threads, which
                            // @Volatile alone does not.
                            synchronized(failLock) { failedFeeds++ }
                            emptyList()
                        } else {
                            val isYouTube = url.contains("youtube.com/feeds")
                            RssParser.parse(body,
                                // YouTube feeds are labelled without the " (video)" tag
                                if (isYouTube) label.removeSuffix(" (video)") else label,
                                catOf(url), langOf(url), isYouTube)
                        }
                    } catch (e: Throwable) {
                        synchronized(failLock) { failedFeeds++ }
                        emptyList()
                    }
                }
                thread.start()
                thread to th
            }
            // A feed that takes longer than 15 s contributes nothing.
            val pulled = started.map { (thread, th) ->
                thread.join(15000L)
                // A feed that times out yields nothing and is not added to failedFeeds. Its thread
                // is not stopped, and any later write to th is never read.
                th[0] ?: emptyList()
            }
            // Round-robin by result round, not list drain: everyone's
            // 1st (newest) result ranks before anyone's 2nd, so a few
            // news-hungry outlets can't monopolise a batch.
            val queues = pulled.map { fed -> fed.sortedByDescending { it.publishedAt }.toMutableList() }
            var took = true
            while (took) {
                took = false
                for (queue in queues) {
                    if (queue.isNotEmpty()) {
                        val c = queue.removeAt(0)
                        // admit rejects stories already seen, so the round order decides which
                        // outlet's copy is kept.
                        if (clusterer.admit(c.title, c.url)) pool.add(c)
                        took = true
                    }
                }
            }
        }
        if (cursor >= plan.size) exhausted = true
        // Items beyond size stay in the pool for the next call, so exhausted can be true while
        // items remain.
        return pool.take(size).also { b -> repeat(b.size) { pool.removeAt(0) } }
    }
}
