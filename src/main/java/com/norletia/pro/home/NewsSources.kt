package com.norletia.pro.home

import com.norletia.pro.lang.LangCodes
import java.net.URLEncoder
import java.util.Locale

/**
 * Curated news sources with a per-topic feed map, so a chosen category maps to a matching
 * feed instead of the broad "top" one. All free RSS/Atom, no key. Also plans the
 * Google News feeds for the user's languages, countries and categories.
 */
object NewsSources {

    /** A news source with a feed per topic (category → URL); [isVideo] marks YouTube Atom feeds. */
    data class Source(
        val id: String,
        val name: String,
        val langs: Set<String>,          // base language codes this source serves
        val feeds: Map<String, String>,  // category → feed URL
        val isVideo: Boolean = false,
        val countries: Set<String> = emptySet(),   // country codes it's relevant to (empty = any)
    )

    /**
     * Stored in the source selection alongside curated ids, so it must not equal any Source id.
     */
    val GOOGLE_NEWS = "google_news"

    /** General-purpose RSS sources with per-category feeds, using official publisher RSS only. */
    val all: List<Source> = listOf(
        // ── English ───────────────────────────────────────────────────────────
        Source("bbc", "BBC News", setOf("en"), mapOf(
            "top" to "https://feeds.bbci.co.uk/news/rss.xml",
            "world" to "https://feeds.bbci.co.uk/news/world/rss.xml",
            "business" to "https://feeds.bbci.co.uk/news/business/rss.xml",
            "technology" to "https://feeds.bbci.co.uk/news/technology/rss.xml",
            "science" to "https://feeds.bbci.co.uk/news/science_and_environment/rss.xml",
            "health" to "https://feeds.bbci.co.uk/news/health/rss.xml",
            "entertainment" to "https://feeds.bbci.co.uk/news/entertainment_and_arts/rss.xml",
        )),
        // ── Bangla / Hindi ────────────────────────────────────────────────────
        Source("bbc_bangla", "BBC বাংলা", setOf("bn"), mapOf(
            "top" to "https://feeds.bbci.co.uk/bengali/rss.xml")),
        Source("bbc_hindi", "BBC हिन्दी", setOf("hi"), mapOf(
            "top" to "https://feeds.bbci.co.uk/hindi/rss.xml")),
        // Prothom Alo — Bangla paper from Bangladesh.
        Source("prothomalo", "Prothom Alo", setOf("bn"), mapOf(
            "top" to "https://www.prothomalo.com/feed/"), countries = setOf("BD")),
        // ── English (continued) ───────────────────────────────────────────────
        Source("guardian", "The Guardian", setOf("en"), mapOf(
            "top" to "https://www.theguardian.com/international/rss",
            "world" to "https://www.theguardian.com/world/rss",
            "business" to "https://www.theguardian.com/business/rss",
            "technology" to "https://www.theguardian.com/technology/rss",
            "sports" to "https://www.theguardian.com/sport/rss",
            "science" to "https://www.theguardian.com/science/rss",
            "entertainment" to "https://www.theguardian.com/culture/rss",
        )),
        Source("aljazeera", "Al Jazeera", setOf("en"), mapOf(
            "top" to "https://www.aljazeera.com/xml/rss/all.xml",
            "world" to "https://www.aljazeera.com/xml/rss/all.xml")),
        Source("npr", "NPR", setOf("en"), mapOf(
            "top" to "https://feeds.npr.org/1001/rss.xml",
        ), countries = setOf("US")),
        Source("dw", "DW", setOf("en"), mapOf(
            "top" to "https://rss.dw.com/rdf/rss-en-all",
            "world" to "https://rss.dw.com/rdf/rss-en-world")),
        Source("thehindu", "The Hindu", setOf("en"), mapOf(
            "top" to "https://www.thehindu.com/news/national/feeder/default.rss",
            "nation" to "https://www.thehindu.com/news/national/feeder/default.rss"), countries = setOf("IN")),
        Source("ndtv", "NDTV", setOf("en"), mapOf(
            "top" to "https://feeds.feedburner.com/ndtvnews-top-stories"),
            countries = setOf("IN")),
        // ── Tech / science / sports (English) ────────────────────────────────
        Source("hn", "Hacker News", setOf("en"), mapOf(
            "technology" to "https://hnrss.org/frontpage")),
        Source("techcrunch", "TechCrunch", setOf("en"), mapOf(
            "technology" to "https://techcrunch.com/feed/",
            "business" to "https://techcrunch.com/feed/")),
        Source("verge", "The Verge", setOf("en"), mapOf(
            "technology" to "https://www.theverge.com/rss/index.xml")),
        Source("espn", "ESPN", setOf("en"), mapOf(
            "sports" to "https://www.espn.com/espn/rss/news")),
        // ── Video (YouTube Atom feeds) ──
        Source("yt_bbc", "BBC News (video)", setOf("en"), mapOf(
            "top" to "https://www.youtube.com/feeds/videos.xml?channel_id=UC16niRr50-MSBwiO3YDb3RA"), isVideo = true),
        Source("yt_aljazeera", "Al Jazeera English (video)", setOf("en"), mapOf(
            "top" to "https://www.youtube.com/feeds/videos.xml?channel_id=UCNye-wNBqNL5ZzHSJj3l8Bg"), isVideo = true),
        Source("yt_dw", "DW News (video)", setOf("en"), mapOf(
            "top" to "https://www.youtube.com/feeds/videos.xml?channel_id=UCknLrEdhRCp1aegoMqRaCZg"), isVideo = true),
    )

    /** Sources offered in the Settings picker: Google News first, then each curated source. */
    val selectable: List<Pair<String, String>> =
        listOf(GOOGLE_NEWS to "Google News (all languages)") + all.map { it.id to it.name }

    /** Google News topic ids for the section feeds. */
    private val topicIds = mapOf(
        "world" to "WORLD", "nation" to "NATION", "business" to "BUSINESS",
        "technology" to "TECHNOLOGY", "entertainment" to "ENTERTAINMENT",
        "sports" to "SPORTS", "science" to "SCIENCE", "health" to "HEALTH",
    )

    /** News categories offered in the picker. */
    val categories = listOf("top", "world", "nation", "business", "technology",
        "entertainment", "sports", "science", "health")
    /**
     * Any other category is shown with its first letter capitalised, e.g. "world" becomes "World".
     */
    fun categoryLabel(c: String) = when (c) {
        "top" -> "Top stories"; "nation" -> "National"; else -> c.replaceFirstChar { it.uppercase() }
    }

    /** Topic-specific search queries for the deep pass — so Sports → Cricket digs cricket, etc.
     *  Each is searched over two windows (1d/7d). */
    private val deepTerms: Map<String, List<String>> = mapOf(
        "top" to listOf("breaking news", "latest news", "politics", "economy", "government",
            "election", "weather", "court", "education", "police"),
        "world" to listOf("world news", "international", "united nations", "conflict", "diplomacy",
            "europe", "asia", "middle east", "africa", "americas"),
        "nation" to listOf("national news", "state", "parliament", "city", "infrastructure", "policy"),
        "business" to listOf("business", "markets", "stocks", "startup", "banking", "inflation", "trade", "earnings"),
        "technology" to listOf("technology", "AI", "smartphone", "cybersecurity", "gadgets", "software", "internet", "space"),
        "entertainment" to listOf("entertainment", "movies", "music", "celebrity", "television", "streaming", "box office"),
        "sports" to listOf("sports", "cricket", "football", "tennis", "olympics", "basketball", "formula 1"),
        "science" to listOf("science", "research", "climate", "space exploration", "environment"),
        "health" to listOf("health", "medicine", "disease", "wellness", "hospital"),
    )

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Google News query parameters for a language (bare code or full tag) and country — see [LangCodes]. */
    private fun gnParams(lang: String, country: String): String = LangCodes.newsParams(lang, country)

    /**
     * Build the candidate (label, feed URL) list from a [NewsPrefs]: Google News sections and
     * chosen curated sources, interleaved and topic-matched; then Google News deep searches
     * per category. Duplicate URLs are dropped.
     */
    fun plan(p: NewsPrefs): List<Pair<String, String>> {
        // An empty source selection means Google News plus every curated source, since the filter
        // below also skips nothing when the selection is empty.
        val useGoogle = p.sources.isEmpty() || GOOGLE_NEWS in p.sources
        // Defaults to English. At most four language tags are kept, after trimming, so the axis
        // count stays bounded.
        val langTags = (p.langs.ifEmpty { setOf("en") }).map { it.trim() }.distinct().take(4)
        // Base codes for matching curated sources, e.g. "bn-BD" becomes "bn".
        val langs = langTags.map { it.substringBefore('-').lowercase(Locale.US) }.distinct()
        // Defaults to India. At most four countries are kept, giving up to 16 language–country
        // axes before world axes.
        val countries = (p.countries.ifEmpty { setOf("IN") }).map { it.uppercase(Locale.US) }.distinct().take(4)
        // With no category chosen, only the top-stories feeds are planned.
        val cats = (p.categories.ifEmpty { setOf("top") }).toList()

        // every (language tag, country) pair
        val topicAxes = langTags.flatMap { l -> countries.map { c -> l to c } }
        // with world on, each language once more: English in the US, others in the first chosen country
        val worldAxes = if (p.world) langTags.map { l -> l to (if (l.substringBefore('-').lowercase(Locale.US) == "en") "US" else countries.first()) } else emptyList()
        // Axes that produce identical Google News parameters collapse into one, so the same
        // edition isn't requested twice under different tags.
        val axes = (topicAxes + worldAxes).distinctBy { gnParams(it.first, it.second) }

        val gn = mutableListOf<Pair<String, String>>()
        val curated = mutableListOf<Pair<String, String>>()

        if (useGoogle) {
            for ((l, c) in axes.distinct()) {
                for (cat in cats) {
                    val tid = topicIds[cat]
                    // "top", or any category without a Google News topic id, gets the plain
                    // edition feed.
                    val url = if (cat != "top" && tid != null)
                        "https://news.google.com/rss/headlines/section/topic/$tid?${gnParams(l, c)}"
                    else "https://news.google.com/rss?${gnParams(l, c)}"
                    gn += "Google News" to url
                }
                // Explicit world edition if it's on but didn't line up with a chosen category.
                if (p.world && "world" !in cats)
                    // Added once per axis, not per category.
                    gn += "Google News" to "https://news.google.com/rss/headlines/section/topic/WORLD?${gnParams(l, c)}"
            }
        }

        // Curated sources, filtered by selection, language and country, each via its topic feeds.
        for (s in all) {
            if (p.sources.isNotEmpty() && s.id !in p.sources) continue
            if (s.langs.none { it in langs }) continue
            // A source tied to countries is kept if any chosen country matches, and always when
            // world is on.
            if (s.countries.isNotEmpty() && s.countries.none { it in countries } && !p.world) continue
            val urls = cats.mapNotNull { s.feeds[it] } +
                (if (p.world) listOfNotNull(s.feeds["world"]) else emptyList())
            // A category feed always wins. If none matches, a video source still falls back to its
            // "top" feed. A non-video source with no matching feed (Hacker News with only "sports"
            // chosen) adds nothing.
            val chosen = if (urls.isNotEmpty()) urls else if (s.isVideo || "top" in cats) listOfNotNull(s.feeds["top"]) else emptyList()
            // Distinct, because one URL can serve two categories, as Al Jazeera's top and world
            // feeds do.
            for (u in chosen.distinct()) curated += s.name to u
        }

        val out = mutableListOf<Pair<String, String>>()
        val n = maxOf(gn.size, curated.size)
        // Google News and curated feeds alternate until the shorter list runs out, so neither kind
        // crowds the front. For example, gn = [g1, g2, g3] and curated = [c1] give g1, c1, g2, g3.
        for (i in 0 until n) { gn.getOrNull(i)?.let { out += it }; curated.getOrNull(i)?.let { out += it } }

        // Deep backfill: topic-specific Google News searches over the last day and week for every axis.
        if (useGoogle) {
            // The count grows as 2 periods × terms × axes. For example, "top" (10 terms) over 2
            // axes adds 40 searches.
            for (period in listOf("1d", "7d")) {
                for (cat in cats) {
                    for (q in (deepTerms[cat] ?: emptyList())) for ((l, c) in axes.distinct())
                        // enc uses form encoding, so "formula 1" becomes "formula+1", matching the
                        // "+" joining the when: filter.
                        out += "Google News" to "https://news.google.com/rss/search?q=${enc(q)}+when:$period&${gnParams(l, c)}"
                }
            }
        }
        // The first occurrence of a URL wins and keeps its label and position. This also drops
        // curated URLs repeated across sources.
        return out.distinctBy { it.second }
    }
}
