package com.norletia.pro.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.license.HomeBanner
import com.norletia.pro.privacy.HarmGuard
import com.norletia.pro.privacy.SafeGuard
import com.norletia.pro.search.Suggest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Most Visited: the user's distinct browsing history, ranked by how often
 * each site was visited. Hosts and pages that look adult, gambling-related
 * or otherwise harmful are left out.
 *
 * The guard checks are wrapped so a failure counts as "not harmful" and
 * never throws into Home.
 */
object MostVisited {
    const val HOME_FEEDS = false

    /** Default number of sites returned by [pick]. */
    const val MAX = 5
    /** Gambling-site vocabulary, matched against hosts and URL paths. */
    private val GAMBLING_WORDS = Regex("(casino|gambl|betting|bet365|1xbet|melbet|betway|betwinner|mostbet|parimatch|dafabet|stake\\.com|roobet|bc\\.game|pokerstars|poker|roulette|slots?(game|machine|online)|jackpot|sportsbook|bookmaker|lottery|lotto|satta|matka|teenpatti|teen-patti|rummy|baji|jeetbuzz|krikya|babu88|crickex|marvelbet|six6s|jaya9|betvisa|1win|22bet|4rabet|fun88|10cric|dream11|my11circle|bwin|unibet|888casino|888sport)", RegexOption.IGNORE_CASE)
    /** Other harmful vocabulary (piracy, hacked apps, gore, leaks),
     *  matched against hosts and URL paths. */
    private val HARM_WORDS = Regex("(crack|keygen|warez|torrent-?(games|movies)|hack(ed)?-?apk|mod-?apk|darkweb|dark-web|gore|leaks?\\b)", RegexOption.IGNORE_CASE)
    /** Gambling words in page titles, including Bengali ones. */
    private val GAMBLING_TITLE = Regex("\\b(casino|betting|bet now|sportsbook|jackpot|poker|satta|matka|teen patti|lottery)\\b|জুয়া|ক্যাসিনো|বেটিং", RegexOption.IGNORE_CASE)
    fun isGamblingHost(host: String) = GAMBLING_WORDS.containsMatchIn(host)
    fun isGambling(host: String, url: String, title: String?): Boolean =
        isGamblingHost(host) || GAMBLING_WORDS.containsMatchIn(pathOf(url)) || (title?.isNotBlank() == true && GAMBLING_TITLE.containsMatchIn(title))
    private fun pathOf(url: String) = url.lowercase(Locale.ROOT).substringAfter("://").substringBefore('?').substringBefore('#').take(400)
    fun isOtherHarm(host: String, url: String): Boolean =
        HARM_WORDS.containsMatchIn(host) || HARM_WORDS.containsMatchIn(pathOf(url))

    data class Site(
        val name: String,     // display label: e.g. "Youtube"
        val host: String,     // e.g. www.youtube.com
        val url: String,      // canonical https:// root
        val visits: Int,      // how many times you visited it
    )

    /** Human tile name from a host: bbc.co.uk→Bbc, www.amazon.in→Amazon,
     *  m.youtube.com→Youtube, yahoo.com→Yahoo. */
    fun nameOf(host: String): String {
        val h = host.removePrefix("www.").removePrefix("m.").removePrefix("mobile.")
        val parts = h.split('.').filter { it.isNotBlank() }
        // A host made only of dots or blanks is returned unchanged.
        if (parts.isEmpty()) return host
        // With three or more labels and a short second-to-last one, the label before it is used:
        // bbc.co.uk gives parts [bbc, co, uk], and "co" is 2 chars, so the result is bbc.
        val label = if (parts.size >= 3 && parts[parts.size - 2].length <= 3) parts[parts.size - 3]
                    else if (parts.size >= 2) parts[parts.size - 2] else parts[0]
        return label.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

    fun siteHost(url: String): String =
        Suggest.hostOf(url).removePrefix("m.").removePrefix("mobile.")

    /**
     * Rank sites from raw (title, url) history by visit count, most visited
     * first. hostBad flags a whole host; pageBad flags a single visited page.
     * Local and private-network hosts are skipped.
     */
    fun pick(history: List<Pair<String, String>>, hostBad: (String) -> Boolean,
             pageBad: (String, String, String?) -> Boolean = { _, _, _ -> false },
             max: Int = MAX): List<Site> {
        val counts = LinkedHashMap<String, Int>()
        val bad = HashSet<String>()
        val clean = HashSet<String>()
        for ((title, url) in history) {
            // Anything other than http(s), such as about: or file: URLs, is ignored.
            if (!url.startsWith("http://") && !url.startsWith("https://")) continue
            val host = siteHost(url)
            // Dotless names, localhost and the 127./192.168./10. prefixes are treated as local and
            // never counted.
            if (host.isEmpty() || !host.contains('.') || host == "localhost"
                || host.startsWith("127.") || host.startsWith("192.168.") || host.startsWith("10.")) continue
            if (host in bad) continue
            // Host-level checks run once per host; the verdict is remembered.
            if (host !in clean) {
                // A host verdict is cached in bad or clean, so hostBad runs at most once per host.
                // Every later visit to a bad host is skipped at the check above.
                if (hostBad(host) || isGamblingHost(host) || HARM_WORDS.containsMatchIn(host)) { bad.add(host); continue }
                clean.add(host)
            }
            // Page-level checks run for every visit; a flagged page is not counted.
            if (pageBad(host, url, title) || isGambling(host, url, title) || isOtherHarm(host, url)) continue
            counts[host] = (counts[host] ?: 0) + 1
        }
        // The LinkedHashMap keeps first-seen order and the sort is stable, so hosts with equal
        // counts rank by their first appearance in history. max must not be negative, because take
        // throws on a negative count.
        return counts.entries.sortedByDescending { it.value }.take(max)
            .map { Site(nameOf(it.key), it.key, "https://${it.key}/", it.value) }
    }

    /** True if SafeGuard sees the host as adult (host or URL words) or
     *  HarmGuard flags its root URL. Failures count as not harmful. */
    fun hostHarmful(ctx: Context?, host: String): Boolean = runCatching {
        // Without a context the SafeGuard checks run without loading first.
        if (ctx != null) SafeGuard.load(ctx)
        SafeGuard.isAdultHost(host) || SafeGuard.urlHasAdultWords("https://$host/") ||
        HarmGuard.check("https://$host/") != null
    }.getOrElse { false }

    /** True if the page URL (without its query) or title looks adult, or
     *  SafeGuard blocks the URL. Failures count as not harmful. */
    fun pageHarmful(host: String, url: String, title: String?): Boolean = runCatching {
        // The query is left out so search words can't trigger the URL test.
        SafeGuard.urlHasAdultWords(url.substringBefore('?')) || SafeGuard.titleIsAdult(title) ||
        SafeGuard.blocks(url)
    }.getOrElse { false }
}

@Composable
fun MostVisitedRow(
    history: List<Pair<String, String>>,
    onColor: Color,
    onOpen: (String) -> Unit,
) {
    // Read here because CompositionLocals are only readable during composition; the lambdas below
    // run on Dispatchers.Default and reuse this captured context.
    val ctx = LocalContext.current
    // Recomputed off the composition thread whenever the incoming history changes.
    val visited by produceState(
        initialValue = emptyList<MostVisited.Site>(),
        history,
    ) {
        // produceState keeps its state across key changes, so when history changes the previous
        // list stays on screen until the new pick finishes, and the old coroutine is cancelled.
        value = withContext(Dispatchers.Default) {
            MostVisited.pick(
                history = history,
                hostBad = { host -> MostVisited.hostHarmful(ctx, host) },
                pageBad = { host, url, title -> MostVisited.pageHarmful(host, url, title) },
            )
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .testTag("home_most_visited"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Falls back to the built-in label when the map has no "highlights" entry.
        Text(
            HomeBanner.uiLabels["highlights"] ?: "Most visited",
            color = onColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        )
        // Clip comes before background so the translucent fill follows the 20dp corners that the
        // border also draws.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.28f))
                .border(1.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Also shown before the first pick completes, because the initial state is an empty
            // list.
            if (visited.isEmpty()) {
                Text(
                    text = "Sites you visit most will appear here.",
                    color = onColor,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(vertical = 18.dp),
                )
            }
            // The fixed 62dp width gives every tile the same width for SpaceEvenly; clickable
            // after clip keeps the ripple inside the 12dp corners.
            visited.forEachIndexed { i, site ->
                Column(
                    modifier = Modifier
                        .width(62.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onOpen(site.url) }
                        .padding(vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Site icon at a reduced 50dp tile size.
                    ShortcutIcon(name = site.name, url = site.url, idx = i, size = 50)
                    Spacer(Modifier.height(6.dp))
                    // One ellipsized line keeps long names from widening or heightening a tile.
                    Text(
                        site.name,
                        color = onColor,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
