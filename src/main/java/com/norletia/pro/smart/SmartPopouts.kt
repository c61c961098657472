package com.norletia.pro.smart

import android.content.Context
import com.norletia.pro.privacy.SafeGuard
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Smart Popouts — detects the topic of a search query and suggests websites
 * that fit it, naming the features relevant to the query and the others they offer.
 * On-device matching; remembered sites float to the top. SafeGuard strips
 * adult sites.
 */
object SmartPopouts {

    data class Feature(val label: String, val tags: Set<String>)
    data class Site(
        val name: String,
        val url: String,                 // search URL, %s = encoded query
        val emoji: String,
        val features: List<Feature>,
        /** True for sites that already respect privacy (ranked higher for privacy queries). */
        val privacy: Boolean = false,
    )
    data class Topic(val key: String, val label: String, val words: Set<String>, val sites: List<Site>)

    /** A suggested site for the current query. */
    data class Pick(
        val site: Site,
        val matched: List<String>,   // features relevant to the query
        val others: List<String>,    // other things it can do
        val score: Int,
        val remembered: Boolean,     // you've used it before
    )
    /**
     * The query is stored trimmed.
     */
    data class Shown(val query: String, val topic: String, val picks: List<Pick>)

    /**
     * Tags are collected into a set, so duplicate tags count once.
     */
    private fun ft(label: String, vararg t: String) = Feature(label, t.toSet())

    /**
     * Order matters: an earlier topic wins ties in detect, and an earlier site wins score ties in
     * suggest.
     */
    val TOPICS: List<Topic> = listOf(
        Topic("video", "Video", setOf("video","videos","watch","movie","movies","film","trailer","song","songs","music","tutorial","stream","streaming","live"), listOf(
            Site("YouTube", "https://m.youtube.com/results?search_query=%s", "▶", listOf(
                ft("Music Pro audio + EQ", "music","song","songs","audio"),
                ft("Tutorials & how-to", "tutorial","how","learn"),
                ft("Live streams", "live","stream","streaming"),
                ft("Trailers", "trailer","movie","film"),
            )),
            Site("Vimeo", "https://vimeo.com/search?q=%s", "🎬", listOf(
                ft("Ad-free creator films", "film","movie","short"),
                ft("High-quality video", "video","hd","4k"),
            )),
            Site("Dailymotion", "https://www.dailymotion.com/search/%s", "📺", listOf(
                ft("News & clips", "news","clip","clips"),
                ft("Music videos", "music","song"),
            )),
        )),
        Topic("shopping", "Shopping", setOf("buy","price","cheap","deal","deals","offer","discount","shop","shopping","order","phone","laptop","shoes","mobile"), listOf(
            Site("Amazon", "https://www.amazon.in/s?k=%s", "🛒", listOf(
                ft("Fast delivery", "delivery","fast","order"),
                ft("Price & deals", "price","deal","deals","cheap","discount","offer"),
                ft("Reviews", "review","reviews","best"),
            )),
            Site("Flipkart", "https://www.flipkart.com/search?q=%s", "🛍", listOf(
                ft("Big sale offers", "sale","offer","deal","deals","discount"),
                ft("Phones & electronics", "phone","mobile","laptop","tv"),
            )),
            Site("Google Shopping", "https://www.google.com/search?tbm=shop&q=%s", "🏷", listOf(
                ft("Compare prices across stores", "price","compare","cheap","best"),
            )),
        )),
        Topic("code", "Coding", setOf("code","coding","error","exception","kotlin","java","python","javascript","android","api","bug","github","library","function","programming"), listOf(
            Site("Stack Overflow", "https://stackoverflow.com/search?q=%s", "💬", listOf(
                ft("Answers for errors", "error","exception","bug","fix","crash"),
                ft("Code examples", "example","how","function","code"),
            )),
            Site("GitHub", "https://github.com/search?q=%s", "🐙", listOf(
                ft("Open-source repos", "library","repo","source","github","open"),
                ft("Issues & fixes", "issue","bug","fix"),
            )),
            Site("MDN Web Docs", "https://developer.mozilla.org/en-US/search?q=%s", "📘", listOf(
                ft("Web API reference", "javascript","css","html","api","web"),
            ), privacy = true),
        )),
        Topic("learn", "Learning", setOf("what","who","why","history","meaning","define","definition","learn","science","biography","facts","explain"), listOf(
            Site("Wikipedia", "https://en.m.wikipedia.org/w/index.php?search=%s", "📚", listOf(
                ft("Free encyclopedia facts", "what","who","history","facts","biography","meaning"),
                ft("No ads, no tracking", "privacy"),
            ), privacy = true),
            Site("Khan Academy", "https://www.khanacademy.org/search?page_search_query=%s", "🎓", listOf(
                ft("Free lessons", "learn","lesson","math","science","explain"),
            )),
            Site("Wiktionary", "https://en.m.wiktionary.org/w/index.php?search=%s", "🔤", listOf(
                ft("Word meaning", "meaning","define","definition","word"),
            ), privacy = true),
        )),
        Topic("news", "News", setOf("news","today","latest","breaking","update","election","headlines","weather"), listOf(
            Site("Google News", "https://news.google.com/search?q=%s", "📰", listOf(
                ft("Latest from many sources", "latest","today","breaking","news","headlines"),
            )),
            Site("BBC", "https://www.bbc.co.uk/search?q=%s", "🌍", listOf(
                ft("World news", "world","international","news"),
            )),
            Site("Reuters", "https://www.reuters.com/site-search/?query=%s", "⚡", listOf(
                ft("Breaking & fact-based", "breaking","update","election","market"),
            )),
        )),
        Topic("travel", "Travel & places", setOf("hotel","hotels","flight","flights","trip","travel","near","restaurant","restaurants","map","directions","tour"), listOf(
            Site("Google Maps", "https://www.google.com/maps/search/%s", "📍", listOf(
                ft("Near me & directions", "near","map","directions","restaurant","restaurants"),
            )),
            Site("Booking.com", "https://www.booking.com/searchresults.html?ss=%s", "🏨", listOf(
                ft("Hotels & stays", "hotel","hotels","stay","trip"),
            )),
            Site("Google Flights", "https://www.google.com/travel/flights?q=%s", "✈", listOf(
                ft("Cheap flights", "flight","flights","cheap","travel"),
            )),
        )),
        Topic("private", "Private search", setOf("private","privacy","anonymous","vpn","tracking","secure"), listOf(
            Site("DuckDuckGo", "https://duckduckgo.com/?q=%s", "🦆", listOf(
                ft("No tracking search", "private","privacy","tracking","anonymous"),
            ), privacy = true),
            Site("Startpage", "https://www.startpage.com/do/search?q=%s", "🔒", listOf(
                ft("Google results, privately", "private","privacy","anonymous"),
            ), privacy = true),
            Site("Brave Search", "https://search.brave.com/search?q=%s", "🦁", listOf(
                ft("Independent index", "private","secure"),
            ), privacy = true),
        )),
    )

    // ── matching (pure → testable) ────────────────────────────────────────

    fun tokens(q: String): List<String> =
        q.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 1 }

    /**
     * Counts distinct query tokens that appear in a topic's words; a query with no topic word
     * gives null. maxByOrNull keeps the first of equal counts, so ties go to the topic listed
     * earlier in TOPICS.
     */
    fun detect(q: String): Topic? {
        val toks = tokens(q).toSet()
        if (toks.isEmpty()) return null
        return TOPICS.map { t -> t to t.words.count { it in toks } }
            .filter { it.second > 0 }
            .maxByOrNull { it.second }?.first
    }

    fun suggest(
        q: String,
        memory: List<String> = emptyList(),
        n: Int = 3,
        bad: (String) -> Boolean = { false },
    ): Shown? {
        val topic = detect(q) ?: return null
        val toks = tokens(q).toSet()
        // Only these four words count here; "vpn" and "secure" can pick the private topic without
        // adding the privacy bonus.
        val privacyQuery = toks.any { it in setOf("private", "privacy", "anonymous", "tracking") }
        // The index i is taken after bad sites are removed, so the tie-break follows the order of
        // the surviving sites. Sites with no matching feature are still kept, with a score of zero
        // or less.
        val picks = topic.sites.filter { !bad(it.url) }.mapIndexed { i, s ->
            val matched = s.features.filter { f -> f.tags.any { it in toks } }.map { it.label }
            val others = s.features.map { it.label }.filter { it !in matched }
            val remembered = memory.any { host(it) == host(s.url) }
            // For example, for "live music" YouTube matches two features and is first in its
            // topic: 2*10 + 0 - 0 = 20. If it was remembered it scores 26, and a privacy site on a
            // privacy query gets a further 8.
            val score = matched.size * 10 + (if (remembered) 6 else 0) +
                (if (privacyQuery && s.privacy) 8 else 0) - i   // small tie-break for topic order
            Pick(s, matched, others, score, remembered)
        }.sortedByDescending { it.score }.take(n)
        // This is null only when every site in the topic was filtered out as bad.
        return if (picks.isEmpty()) null else Shown(q.trim(), topic.label, picks)
    }

    fun host(u: String): String =
        u.substringAfter("://").substringBefore('/').removePrefix("www.").removePrefix("m.").lowercase()

    /**
     * URLEncoder uses form encoding: "a b" becomes "a+b". Every "%s" in the template is replaced.
     */
    fun urlFor(s: Site, q: String): String =
        s.url.replace("%s", URLEncoder.encode(q.trim(), "UTF-8"))

    // ── state ─────────────────────────────────────────────────────────────

    private val _shown = MutableStateFlow<Shown?>(null)
    val shown: StateFlow<Shown?> = _shown

    private const val PREFS = "smart_popouts"
    private const val KEY_ON = "on"
    /**
     * The same key is passed to SmartHabits for both recent() and note().
     */
    const val SITE = "site"

    /**
     * If the flag is unset or the prefs cannot be read, this returns true.
     */
    fun isOn(ctx: Context): Boolean = try {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, true)
    } catch (_: Throwable) { true }

    fun setOn(ctx: Context, on: Boolean) {
        try { ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply() } catch (_: Throwable) {}
        // Turning the feature off also hides any card already shown.
        if (!on) _shown.value = null
    }

    fun dismiss() { _shown.value = null }

    /** Computes suggestions for a search query on-device. */
    fun onSearch(ctx: Context, q: String, incognito: Boolean) {
        if (!isOn(ctx)) { _shown.value = null; return }
        // Incognito → no remembered-host bias; SafeGuard filters explicit sites.
        val memory = if (incognito) emptyList() else SmartHabits.recent(ctx, SITE)
        // The bad-site check runs before ranking, so a blocked site never takes a slot among the
        // top 3.
        _shown.value = suggest(q, memory, 3) { url ->
            SmartHabits.isBadSite(url) || (SafeGuard.on && SafeGuard.isAdultHost(host(url)))
        }
    }

    /** Record that you opened a card (feeds "remembered" ranking). */
    fun opened(ctx: Context, p: Pick, incognito: Boolean) {
        // The host is stored in the same normalized form host() produces, so suggest can match it
        // later. In incognito nothing is written.
        if (!incognito) SmartHabits.note(ctx, SITE, "https://${host(p.site.url)}/")
        _shown.value = null
    }
}
