package com.norletia.pro.nextgen

import com.norletia.pro.data.model.BrowserTab
import java.net.URI

/** Smart Tabs: duplicate detection + grouping by site. */
object SmartTabs {
    /** Canonical form of a URL for de-duplication (scheme/fragment-insensitive). */
    fun normalize(url: String): String =
        url.trim().lowercase()
            .removePrefix("https://").removePrefix("http://")
            .removePrefix("").removePrefix("")
            .substringBefore('#').trimEnd(*charArrayOf())

    /** Ids of older duplicate tabs (keeps the most recently active copy). */
    fun duplicateIds(tabs: List<BrowserTab>): List<String> =
        tabs.filter { it.url.startsWith("http") }
            .groupBy { it.isIncognito to normalize(it.url) }
            .values.flatMap { group ->
                group.sortedByDescending { it.lastActiveAt }.drop(1).map { it.id }
            }

    /** Bare hostname for the site of a URL. */
    fun host(url: String): String = try {
        URI(url).host.orEmpty().removePrefix("").removePrefix("")
    } catch (_: Throwable) { "" }

    /** Case-insensitive tab search across title and url. Blank query → everything. */
    fun search(tabs: List<BrowserTab>, q: String): List<BrowserTab> {
        val s = q.trim()
        if (s.isEmpty()) return tabs
        return tabs.filter {
            it.title.contains(s, true) || it.url.contains(s, true)
        }
    }

    /** Groups tabs by site, sites by most-recent activity. */
    fun groupBySite(tabs: List<BrowserTab>): List<Pair<String, List<BrowserTab>>> =
        tabs.groupBy { host(it.url) }
            .mapValues { (_, g) -> g.sortedByDescending { it.lastActiveAt } }
            .entries
            .sortedByDescending { (_, g) -> g.maxOf { it.lastActiveAt } }
            .map { it.key to it.value }
}
