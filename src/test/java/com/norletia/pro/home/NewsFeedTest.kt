/*
 * Checks the news pipeline from parsing up to the view model. A NewsFeedSession reads RSS text
 * from an injected fetcher. RecentHighlights.dedupe filters repeated stories, and NewsSources.plan
 * picks feed URLs for a language set. Two BrowserViewModel tests start the home feed and the
 * highlights rail, then poll the state through until, which idles the main looper between checks
 * so posted work can run.
 */
package com.norletia.pro.home

import android.os.Looper
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.loadMoreNews
import com.norletia.pro.browser.refreshHighlightsNow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class NewsFeedTest {
    /**
     * The first item has an escaped ampersand, a pubDate and an img tag inside a CDATA
     * description; the second has only a title and a link, so the feed mixes a full item with a
     * bare one.
     */
    private val feed = """<rss><channel>
        <item><title>Rains flood the city &amp; suburbs</title><link>https://news.example/a</link>
          <pubDate>Tue, 15 Dec 2026 08:00:00 +0000</pubDate><description><![CDATA[<img src="https://img.example/a.jpg"> Heavy rain]]></description></item>
        <item><title>Markets rally on rate cut</title><link>https://news.example/b</link></item>
        </channel></rss>"""

    @Test
    fun sessionReadsRssFeedsIntoNewsItems() {
        // The fetcher ignores the URL it is given and returns the same text, so every planned
        // source yields these same two items and no network is used.
        val s = NewsFeedSession(NewsPrefs(), fetcher = { feed })
        val items = s.nextBatch(50)
        assertTrue(items.isNotEmpty())
        val a = items.first { it.url == "https://news.example/a" }
        // The XML entity &amp; must come out decoded as a plain ampersand.
        assertEquals("Rains flood the city & suburbs", a.title)
        // The image URL is taken from the img tag inside the CDATA description.
        assertEquals("https://img.example/a.jpg", a.imageUrl)
        // publishedAt is read from pubDate; only that it is positive is checked.
        assertTrue(a.publishedAt > 0)
        // Every plan URL answered the same two stories: each is kept once.
        assertEquals(items.map { it.url }.distinct().size, items.size)
    }

    @Test
    fun dedupeDropsSameStoryUnderOtherLinkOrHeadline() {
        // Item 2 has a longer headline at another link, and item 3 has a shorter headline at the
        // same link with a trailing slash. Both count as the known story, so only item 4 is
        // returned, and known items are never returned themselves.
        val known = listOf(HighlightItem("1", "Markets rally on rate cut", "", "https://news.example/b", "X"))
        val fresh = listOf(
            HighlightItem("2", "Markets rally on rate cut today", "", "https://other.example/b2", "Y"),
            HighlightItem("3", "Markets rally", "", "https://news.example/b/", "Y"),
            HighlightItem("4", "New bridge opens downtown", "", "https://news.example/c", "Y"),
        )
        assertEquals(listOf("4"), RecentHighlights.dedupe(fresh, known).map { it.id })
    }

    @Test
    fun worldPlansTheUsEnglishEditionForAnEnglishRegionTag() {
        // Plan entries are pairs whose second part is the feed URL; the region tag en-GB still
        // maps to the US English edition.
        val plan = NewsSources.plan(NewsPrefs(langs = setOf("en-GB")))
        assertTrue(plan.any { it.second == "https://news.google.com/rss?hl=en-US&gl=US&ceid=US:en" })
    }

    /**
     * Polls done for up to 30 seconds, idling the main looper and sleeping 20 ms each round; on
     * timeout it returns quietly and leaves the failure to the asserts that follow.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** The home's endless feed (asked as HomeScreen asks) reads the default edition (English, India, world) from
     *  Google News and the publishers' own feeds; other languages' stories stay out. */
    @Test
    fun homeFeedReadsTheEditionFromTheNewsServers() {
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        vm.loadMoreNews()
        // Waits for items to exist and for the loading flag to drop, so the batch is complete
        // before it is read.
        until { vm.state.value.endlessNews.isNotEmpty() && !vm.state.value.endlessNewsLoading }
        val news = vm.state.value.endlessNews
        assertTrue(news.any { it.title.startsWith("Monsoon rains flood low-lying areas of Mumbai") })
        assertTrue(news.any { it.source == "BBC News" && it.title.startsWith("UK inflation falls") && it.imageUrl != null })
        assertTrue(news.any { it.isVideo && it.url.startsWith("https://www.youtube.com/watch") })
        // Titles in the other editions' languages must not appear.
        assertTrue(news.none { "Bundestag" in it.title || "Paris accueille" in it.title })
    }

    /** The home's reload fills the highlights rail with India's trending searches and Wikipedia's most read. */
    @Test
    fun reloadFillsTheHighlightsRail() {
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        vm.refreshHighlightsNow()
        // highlightsAt turns positive once the reload has stored its result, which is the signal
        // to read the rail.
        until { vm.state.value.highlightsAt > 0 }
        val rail = vm.state.value.highlights
        // Trending-search entries have ids starting with "gt_"; their summary holds the query and
        // its search volume, while the title comes from a matching story.
        val trend = rail.first { it.id.startsWith("gt_") }
        assertEquals("Trending search: mumbai rains \u00b7 200K+ searches", trend.summary)
        assertEquals("Monsoon rains flood low-lying areas of Mumbai", trend.title)
        assertTrue(rail.any { it.source == "Wikipedia \u00b7 most read" && it.title == "Monsoon of South Asia" })
        // The "Main Page" entry of the most-read list is filtered out.
        assertTrue(rail.none { it.title == "Main Page" })
    }
}
