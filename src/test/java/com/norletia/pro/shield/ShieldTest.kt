/*
 * Checks request blocking at three levels: Shield reading list files from its directory and
 * keeping per-tab counts, FilterBundle built from named host and rule lists, and FilterEngine
 * matching rule lines directly. Each URL is judged against the same page on news.example.
 */
package com.norletia.pro.shield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

// NorletiaProApp still waits in src/pending: a plain Application until it compiles.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ShieldTest {

    private val page = "https://news.example/story"

    @Test
    fun pageRequestsAreBlockedByTheListsAndCounted() {
        val ctx = RuntimeEnvironment.getApplication()
        // The ad list blocks the promo-net host, exempts one script on that host, and blocks a
        // path pattern.
        File(Shield.dir(ctx), "easylist.txt").writeText("||promo-net.example^\n@@||promo-net.example/ok.js\n/lumen-slot/*\n")
        // This tracker rule applies only to third-party requests, and lumen.example is third party
        // to the news.example page.
        File(Shield.dir(ctx), "easyprivacy.txt").writeText("||lumen.example^\$third-party\n")
        // Comes after the writes, and the classifications below depend on these lists.
        Shield.loadCached(ctx)
        // A hit from easylist.txt is expected as AD, and a hit from easyprivacy.txt as TRACKER.
        assertEquals(FilterEngine.Category.AD, Shield.classify("https://promo-net.example/x.js", page))
        assertEquals(FilterEngine.Category.TRACKER, Shield.classify("https://lumen.example/p.gif", page))
        // Opens tab t1 on the page before any of its requests are counted.
        Shield.onMainFrame("t1", page)
        Shield.onRequest("t1", "https://promo-net.example/x.js", page, FilterEngine.Category.AD)
        Shield.onRequest("t1", "https://lumen.example/p.gif", page, FilterEngine.Category.TRACKER)
        Shield.onRequest("t1", "https://news.example/app.js", page, null)
        val s = Shield.statsFor("t1")
        // Three onRequest calls give requests 3. The two with a non-null category give
        // blockedResources 2, and one each of ads and trackers.
        assertEquals(listOf(1, 1, 3, 2), listOf(s.ads, s.trackers, s.requests, s.blockedResources))
    }

    @Test
    fun bundleBlocksAHostOnTheAdHostList() {
        // The loader below returns empty bytes for any name that is not in this map.
        val files = mapOf("hosts_ad.txt" to "promo-net.example\n", "hosts_tr.txt" to "lumen.example\n",
            "rules.txt" to "A ||news-cdn.example/banners/\n")
        try {
            FilterBundle.loadFrom { (files[it] ?: "").toByteArray() }
            // A subdomain of a listed ad host is blocked too.
            assertEquals(FilterEngine.Category.AD, FilterBundle.classify("https://cdn.promo-net.example/x.js", page))
            assertEquals(FilterEngine.Category.TRACKER, FilterBundle.classify("https://lumen.example/p.gif", page))
            assertNull(FilterBundle.classify("https://news.example/app.js", page))
            assertEquals(FilterEngine.Category.AD, FilterBundle.classify("https://news-cdn.example/banners/top.png", page))
            // The rule covers only the banners path, so another path on the same host passes.
            assertNull(FilterBundle.classify("https://news-cdn.example/app.js", page))
        } finally {
            // FilterBundle is shared, so its lists are emptied again even when an assertion fails.
            FilterBundle.loadFrom { ByteArray(0) }
        }
    }

    @Test
    fun filterRules() {
        val e = FilterEngine()
        e.load("||promo-net.example^\n@@||promo-net.example/ok.js\n", FilterEngine.Category.AD)
        assertEquals(true, e.match("https://promo-net.example/a.js", page).blocked)
        assertEquals(false, e.match("https://promo-net.example/ok.js", page).blocked) // exception
        assertNull(Shield.classify("https://news.example/app.js", page))
    }

    @Test
    fun hostRuleEndingInADotMatchesHostsStartingWithThatLabel() {
        val e = FilterEngine()
        e.load("||promo.\n", FilterEngine.Category.AD)
        assertEquals(true, e.match("https://promo.news.example/a.js", page).blocked)
        // Here promo appears only in the path and not at the start of the host, so nothing
        // matches.
        assertEquals(false, e.match("https://news.example/promo.js", page).blocked)
    }
}
