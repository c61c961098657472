/*
 * Turns a search query into a short list of suggested sites and holds that list as observable
 * state for a Compose overlay. A query is split into lowercase word tokens, and a topic is chosen
 * by counting token hits against each topic's word set. That topic's sites are then scored by
 * matched feature tags, past visits and privacy fit, and cut to the top few. onSearch runs the
 * matcher with visit memory and a site filter and publishes the result through the shown flow;
 * SmartPopoutsLayer collects that flow, draws one card per pick, and on tap records the visit,
 * clears the state and hands the site's search URL to its caller. An on/off flag in shared
 * preferences gates onSearch, and turning it off or dismissing clears the state.
 */
package com.norletia.pro.smart

import android.content.Context
import com.norletia.pro.privacy.SafeGuard
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.theme.Frost

/**
 * Smart Popouts — detects the topic of a search query and suggests websites
 * that fit it, naming the features relevant to the query and the others they offer.
 * On-device matching; remembered sites float to the top. SafeGuard strips
 * adult sites.
 */
object SmartPopouts {

    /**
     * The tags are compared with the query tokens in suggest; a single shared token is enough to
     * count the feature's label as matched.
     */
    data class Feature(val label: String, val tags: Set<String>)
    /**
     * The url holds the literal %s that urlFor replaces with the encoded query; its host, as
     * normalized by host, is also what the visit memory and the site filter work with.
     */
    data class Site(
        val name: String,
        val url: String,                 // search URL, %s = encoded query
        val emoji: String,
        val features: List<Feature>,
        /** True for sites that already respect privacy (ranked higher for privacy queries). */
        val privacy: Boolean = false,
    )
    /**
     * The words set only chooses the topic in detect and is separate from the feature tags, so a
     * query token can select a topic yet match no feature of its sites.
     */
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
     * Built only by suggest, which stores the query trimmed and the topic's display label rather
     * than its key.
     */
    data class Shown(val query: String, val topic: String, val picks: List<Pick>)

    /**
     * Shorthand used throughout TOPICS; duplicate tags collapse in the set.
     */
    private fun ft(label: String, vararg t: String) = Feature(label, t.toSet())

    /**
     * List order matters twice: an earlier topic wins a tie in detect, and within a topic an
     * earlier site gets a smaller score deduction in suggest. Example: "cheap flights" hits one
     * shopping word and one travel word, so shopping, listed first, is chosen.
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
     * Returns the topic whose word set shares the most distinct tokens with the query, or null
     * when the query has no usable tokens or no topic word appears in it.
     */
    fun detect(q: String): Topic? {
        // tokens lowercases, splits on runs of anything that is not a letter or digit and drops
        // one-character pieces, so "how to fix a bug" yields how, to, fix, bug; the set makes
        // repeated words count once.
        val toks = tokens(q).toSet()
        if (toks.isEmpty()) return null
        // maxByOrNull keeps the first of equal maxima, so ties go to the topic listed earlier.
        return TOPICS.map { t -> t to t.words.count { it in toks } }
            .filter { it.second > 0 }
            .maxByOrNull { it.second }?.first
    }

    /**
     * Pure ranking step: n caps the number of picks, memory holds previously visited URLs, and bad
     * removes sites by URL before scoring.
     */
    fun suggest(
        q: String,
        memory: List<String> = emptyList(),
        n: Int = 3,
        bad: (String) -> Boolean = { false },
    ): Shown? {
        // No detected topic means no suggestions at all, even if some site feature would have
        // matched the query.
        val topic = detect(q) ?: return null
        val toks = tokens(q).toSet()
        // Only these four tokens switch on the privacy bonus; secure or vpn can choose the private
        // topic but give no bonus.
        val privacyQuery = toks.any { it in setOf("private", "privacy", "anonymous", "tracking") }
        // The index i is taken after filtering, so removing a site moves later sites up one place
        // in the tie-break.
        val picks = topic.sites.filter { !bad(it.url) }.mapIndexed { i, s ->
            val matched = s.features.filter { f -> f.tags.any { it in toks } }.map { it.label }
            val others = s.features.map { it.label }.filter { it !in matched }
            val remembered = memory.any { host(it) == host(s.url) }
            // A matched feature weighs 10, a remembered host 6 and a privacy site on a privacy
            // query 8, so one feature match outranks memory alone. Example for "kotlin error fix"
            // in the coding topic: the first site matches one feature for 10 - 0 = 10, the second
            // one for 10 - 1 = 9, the third none for 0 - 2 = -2; sites without matches are still
            // kept.
            val score = matched.size * 10 + (if (remembered) 6 else 0) +
                (if (privacyQuery && s.privacy) 8 else 0) - i   // small tie-break for topic order
            Pick(s, matched, others, score, remembered)
        }.sortedByDescending { it.score }.take(n)
        // Null when every site of the topic was filtered out; with n at 0 the list is also empty
        // and the result is null.
        return if (picks.isEmpty()) null else Shown(q.trim(), topic.label, picks)
    }

    fun host(u: String): String =
        u.substringAfter("://").substringBefore('/').removePrefix("www.").removePrefix("m.").lowercase()

    /**
     * URLEncoder applies form encoding, so spaces become + and other reserved characters are
     * percent-escaped; every %s in the template is replaced.
     */
    fun urlFor(s: Site, q: String): String =
        s.url.replace("%s", URLEncoder.encode(q.trim(), "UTF-8"))

    // ── state ─────────────────────────────────────────────────────────────

    private val _shown = MutableStateFlow<Shown?>(null)
    /**
     * Read-only view of the current suggestions; null hides the overlay.
     */
    val shown: StateFlow<Shown?> = _shown

    /**
     * Preference file and key for the on/off flag; SITE is the public category name under which
     * visited hosts are stored and read through SmartHabits.
     */
    private const val PREFS = "smart_popouts"
    private const val KEY_ON = "on"
    const val SITE = "site"

    /**
     * Defaults to on when the flag was never written, and also reports on if reading preferences
     * throws.
     */
    fun isOn(ctx: Context): Boolean = try {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, true)
    } catch (_: Throwable) { true }

    fun setOn(ctx: Context, on: Boolean) {
        // apply writes asynchronously; any failure is swallowed, so the in-memory effect below
        // still happens.
        try { ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply() } catch (_: Throwable) {}
        // Turning the feature off also clears what is on screen; turning it on shows nothing until
        // the next search.
        if (!on) _shown.value = null
    }

    fun dismiss() { _shown.value = null }

    /** Computes suggestions for a search query on-device. */
    fun onSearch(ctx: Context, q: String, incognito: Boolean) {
        // When off, any stale suggestions are cleared rather than left visible.
        if (!isOn(ctx)) { _shown.value = null; return }
        // Incognito → no remembered-host bias; SafeGuard filters explicit sites.
        val memory = if (incognito) emptyList() else SmartHabits.recent(ctx, SITE)
        // The filter rejects a URL when SmartHabits flags it or, while SafeGuard is on, when its
        // normalized host is an adult host; the result, possibly null, replaces the previous
        // state.
        _shown.value = suggest(q, memory, 3) { url ->
            SmartHabits.isBadSite(url) || (SafeGuard.on && SafeGuard.isAdultHost(host(url)))
        }
    }

    /** Record that you opened a card (feeds "remembered" ranking). */
    fun opened(ctx: Context, p: Pick, incognito: Boolean) {
        if (!incognito) SmartHabits.note(ctx, SITE, "https://${host(p.site.url)}/")
        // Clearing the state closes the overlay after any tap.
        _shown.value = null
    }
}

/** Minimal Compose rendering of the Smart-Popouts layer — one mini-pop
 *  per picked vertical, soft depth animation (scale-in + fade), tap to
 *  open the per-vertical query URL. A close button dismisses the layer.
 *  A Smart OFF toggle flips the global preference. Elements carry
 *  testTags.
 *
 *  Lives next to [SmartPopouts]; the pops cycle through a small set of
 *  rounded and cut corner shapes. */
@Composable
fun SmartPopoutsLayer(
    incognito: Boolean,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Recomposes whenever onSearch, dismiss, setOn or opened publish a new value.
    val shown by SmartPopouts.shown.collectAsState()
    AnimatedVisibility(shown != null, modifier = modifier,
        enter = fadeIn() + scaleIn(initialScale = 0.85f), exit = fadeOut()) {
        // The content can still be composed while the exit fade plays after the state turned null;
        // returning early then draws nothing.
        val s = shown ?: return@AnimatedVisibility
        Column(
            Modifier.padding(10.dp).testTag("smart_popouts"),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {

            // Top bar — current topic chip + Smart off + close
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("✦ Smart picks · " + s.topic,
                    Modifier.clip(RoundedCornerShape(50)).background(Frost.panel())
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color(0xFF0A1F3D), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                // Calls setOn with false, which both persists the flag and hides the layer.
                Text("Smart off", Modifier.clip(RoundedCornerShape(50)).background(Frost.panel())
                    .clickable { SmartPopouts.setOn(ctx, false) }
                    .padding(horizontal = 8.dp, vertical = 4.dp).testTag("smart_pop_off"),
                    color = Color(0xFF334155), fontSize = 10.sp)
                Spacer(Modifier.width(6.dp))
                // Only clears the current state; the flag stays on, so the next search shows picks
                // again.
                Text("✕", Modifier.clip(RoundedCornerShape(50)).background(Frost.panel())
                    .clickable { SmartPopouts.dismiss() }
                    .padding(horizontal = 9.dp, vertical = 3.dp).testTag("smart_pop_close"),
                    color = Color(0xFF334155), fontSize = 12.sp)
            }

            // Headers — shapes cycle through SHAPES
            for ((i, pick) in s.picks.withIndex()) {
                // Index modulo the three shapes; with the default of three picks each card gets a
                // different shape.
                val shape = SHAPES[i % SHAPES.size]
                Column(
                    Modifier.widthIn(max = 260.dp).clip(shape).background(Frost.panel())
                        .border(1.dp, Frost.border, shape).clickable {
                            // Records the visit and clears the state before handing the URL out;
                            // the URL is still built from the captured pick and s.
                            SmartPopouts.opened(ctx, pick, incognito)
                            // s.query is already trimmed, and urlFor trims again before encoding.
                            onOpen(SmartPopouts.urlFor(pick.site, s.query))
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("smart_pop_$i")) {
                    // The shield marks a privacy site and the brain marks a remembered host.
                    Text(pick.site.emoji + " " + pick.site.name
                        + (if (pick.site.privacy) "  🛡" else "")
                        + (if (pick.remembered) "  🧠" else ""),
                        color = Color(0xFF0A1F3D), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    pick.matched.forEach { m ->
                        Text("★ " + m, Modifier.padding(top = 2.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0x3322D3EE))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                            color = Color(0xFF0369A1), fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                    // Shows one unmatched feature when something matched and up to two otherwise,
                    // keeping each card short.
                    val others = pick.others.take(if (pick.matched.isNotEmpty()) 1 else 2)
                    others.forEach { o ->
                        Text("· " + o, color = Color(0xFF475569), fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * Three corner styles applied in turn by card index.
 */
private val SHAPES = listOf(
    RoundedCornerShape(22.dp),
    RoundedCornerShape(26.dp, 8.dp, 26.dp, 8.dp),
    CutCornerShape(topEnd = 14.dp, bottomStart = 14.dp),
)
