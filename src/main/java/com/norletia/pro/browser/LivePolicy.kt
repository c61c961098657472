package com.norletia.pro.browser

/** Which live tab WebViews to drop when more than the allowed number are alive. */
object LivePolicy {
    /** One live tab: its id, when it was last used (uptime ms) and whether it plays media. */
    data class Live(val tabId: String, val lastUsed: Long, val playing: Boolean)

    /**
     * The tabs to evict, least recently used first, until at most [max] stay live. Tabs in
     * [keep] and tabs playing media are never picked.
     */
    fun victims(live: List<Live>, keep: Set<String>, max: Int): List<String> {
        val over = live.size - max
        if (over <= 0) return emptyList()
        return live.filter { it.tabId !in keep && !it.playing }
            .sortedBy { it.lastUsed }
            .take(over)
            .map { it.tabId }
    }
}
