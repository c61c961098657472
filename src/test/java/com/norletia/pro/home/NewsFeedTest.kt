package com.norletia.pro.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class NewsFeedTest {
    private val feed = """<rss><channel>
        <item><title>Rains flood the city &amp; suburbs</title><link>https://news.example/a</link>
          <pubDate>Tue, 15 Dec 2026 08:00:00 +0000</pubDate><description><![CDATA[<img src="https://img.example/a.jpg"> Heavy rain]]></description></item>
        <item><title>Markets rally on rate cut</title><link>https://news.example/b</link></item>
        </channel></rss>"""

    @Test
    fun sessionReadsRssFeedsIntoNewsItems() {
        val s = NewsFeedSession(NewsPrefs(), fetcher = { feed })
        val items = s.nextBatch(50)
        assertTrue(items.isNotEmpty())
        val a = items.first { it.url == "https://news.example/a" }
        assertEquals("Rains flood the city & suburbs", a.title)
        assertEquals("https://img.example/a.jpg", a.imageUrl)
        assertTrue(a.publishedAt > 0)
        // Every plan URL answered the same two stories: each is kept once.
        assertEquals(items.map { it.url }.distinct().size, items.size)
    }

    @Test
    fun dedupeDropsSameStoryUnderOtherLinkOrHeadline() {
        val known = listOf(HighlightItem("1", "Markets rally on rate cut", "", "https://news.example/b", "X"))
        val fresh = listOf(
            HighlightItem("2", "Markets rally on rate cut today", "", "https://other.example/b2", "Y"),
            HighlightItem("3", "Markets rally", "", "https://news.example/b/", "Y"),
            HighlightItem("4", "New bridge opens downtown", "", "https://news.example/c", "Y"),
        )
        assertEquals(listOf("4"), RecentHighlights.dedupe(fresh, known).map { it.id })
    }
}
