/*
 * Exercises the search engine layer without a UI. A SearchSession over in-memory providers is
 * paged and its per-provider status read. The provider registry, the date and HTML helpers, the
 * RSS parser and the job filter are then checked on fixed inputs.
 */
package com.norletia.pro.search.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class SearchSessionTest {
    /**
     * In-memory provider: a nonzero fail makes search throw ProviderHttpException with that code,
     * otherwise it returns rows.
     */
    private class Fixed(override val id: String, val rows: List<AResult>, val fail: Int = 0) : SearchProvider {
        override val name = id; override val group = "web"; override val kinds = setOf(ResultKind.WEB)
        override val pageSize = 10
        override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> =
            if (fail > 0) throw ProviderHttpException(fail) else rows
    }

    private fun r(src: String, title: String, url: String) = AResult(src, "web", title, url, "solar eclipse facts")

    /** A page fuses the providers' rows, keeps one copy of a link and reports a blocked source. */
    @Test fun sessionFusesRanksAndReportsEachSource() {
        val a = Fixed("a", listOf(r("A", "Solar eclipse guide", "https://a.example/eclipse"),
            r("A", "Garden tools", "https://a.example/tools")))
        val b = Fixed("b", listOf(r("B", "Solar eclipse guide", "https://a.example/eclipse?utm_source=feed")))
        val s = SearchSession("solar eclipse", SearchTab.WEB, providersOverride = listOf(a, b, Fixed("c", emptyList(), 429)))
        val page = s.nextPage()
        // Both a and b return the eclipse link, and b's copy carries a utm_source query, yet only
        // one copy is expected in the fused page.
        assertEquals(1, page.count { it.url.startsWith("https://a.example/eclipse") })
        // The eclipse guide, returned by two providers, is expected to rank first.
        assertEquals("Solar eclipse guide", page.first().title)
        assertEquals("ok", s.status["a"]?.state)
        assertEquals("Blocked / rate-limited (HTTP 429)", s.status["c"]?.message)
        // Each provider returns the same rows on every call, yet the second page is expected to be
        // empty and the session to report itself exhausted.
        assertTrue(s.nextPage().isEmpty())
        assertTrue(s.exhausted)
    }

    /** Keyed and retired engines stay hidden; dates and markup of provider text are read. */
    @Test fun registryAndTextRules() {
        // Every engine the registry offers for the ALL tab is expected to need no key fields and
        // to have no unavailable reason.
        val all = ProviderRegistry.forTab(SearchTab.ALL, IntentDetector.detect("news today"), emptySet(), emptySet())
        assertTrue(all.isNotEmpty())
        assertTrue(all.all { it.keyFields.isEmpty() && it.unavailableReason == null })
        // 1714521600000 is 2024-05-01 00:00 UTC in epoch milliseconds. Text that can't be parsed
        // is expected to give 0.
        assertEquals(1714521600000L, parseIsoDate("2024-05-01"))
        assertEquals(0L, parseIsoDate("soon"))
        // Tags are expected to be removed and the &lt; and &amp; entities decoded.
        assertEquals("a < b & c", stripHtml("<b>a</b> &lt; b &amp; <i>c</i>"))
        val items = BingRssProvider.parse("<rss><item><title>T &amp; U</title><link>https://t.example/</link>" +
            "<description>&lt;b&gt;d&lt;/b&gt;</description></item></rss>")
        // Each parsed item is a pair whose second value is the item's link.
        assertEquals("https://t.example/", items.single().second)
    }

    /** A day-first dotted deadline in a job description is read as a date. */
    @Test fun dottedDeadlineIsRead() {
        // 15.03.2026 is expected to be read day first, giving the same value as the ISO date
        // 2026-03-15.
        assertEquals(JobText.parseLooseDate("2026-03-15"), JobText.deadlineIn("Last date: 15.03.2026"))
    }

    /** Job filters: expired postings never show; a country filter matches the posting's location. */
    @Test fun jobFiltersDropExpiredAndMatchCountry() {
        // Fixed clock for the job filters; 86_400_000 ms is one day.
        val now = 1_800_000_000_000L
        fun job(loc: String, deadline: Long) = AResult("Board", "job", "Engineer", "https://jobs.example/1",
            date = now, extra = mapOf("location" to loc, "deadline" to deadline.toString()))
        val de = setOf(JobFilters.encode("country", "Germany"))
        // A German location with a deadline one day ahead passes. The same location with a
        // deadline 1 ms in the past fails. A US location fails the Germany filter.
        assertTrue(JobFilters.accept(job("Berlin, Germany", now + 86_400_000L), de, now))
        assertFalse(JobFilters.accept(job("Berlin, Germany", now - 1), de, now))
        assertFalse(JobFilters.accept(job("Austin, US", now + 86_400_000L), de, now))
    }
}
