package com.norletia.pro.home

/** Keeps one item per story: a headline whose words mostly match an admitted one, or the same
 * link, counts as the same story. */
class StoryClusterer(private val threshold: Double = 0.6) {
    private val urls = HashSet<String>()
    private val stories = ArrayList<Set<String>>()

    /** Stories admitted so far. */
    val size: Int get() = stories.size

    /** True, and remembered, when [title]/[url] is a new story; false for one already admitted. */
    fun admit(title: String, url: String): Boolean {
        val key = url.substringBefore('#').substringBefore("?utm_").trimEnd('/').lowercase()
        if (key.isNotEmpty() && key in urls) return false
        val words = words(title)
        if (words.isNotEmpty() && stories.any { similarity(it, words) >= threshold }) return false
        if (key.isNotEmpty()) urls += key
        stories += words
        return true
    }

    private fun words(t: String): Set<String> =
        t.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 2 }.toSet()

    private fun similarity(a: Set<String>, b: Set<String>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        return (a intersect b).size.toDouble() / minOf(a.size, b.size)
    }
}
