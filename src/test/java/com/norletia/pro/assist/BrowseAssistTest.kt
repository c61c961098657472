package com.norletia.pro.assist

import android.app.Application
import com.norletia.pro.settings.Prefs360
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrowseAssistTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /** The search card's digest: with no source reachable it is empty (the card hides), cached per key,
     *  and a second topic within the 12 s gap gets nothing. */
    @Test fun digestIsCachedAndRateLimited() = runBlocking {
        val d = BrowseAssist.digest(ctx, "q:mars", "mars", null)!!
        assertTrue(d.summary.isEmpty() && d.sources.isEmpty() && d.facts.isEmpty() && !d.byAi)
        assertSame(d, BrowseAssist.digest(ctx, "q:mars", "mars", null))
        assertNull(BrowseAssist.digest(ctx, "q:venus", "venus", null))
        assertTrue(BrowseAssist.allowed(13_000, 1_000) && !BrowseAssist.allowed(12_999, 1_000))
    }

    /** The setting gates assist (incognito only when opted in); sources: one a host, trusted first, at most 5. */
    @Test fun gateTopicAndSourceRanking() {
        assertTrue(BrowseAssist.enabled(ctx, false))
        assertFalse(BrowseAssist.enabled(ctx, true))
        Prefs360.set(ctx, Prefs360.AI_ASSIST, false)
        assertFalse(BrowseAssist.enabled(ctx, false))
        assertEquals("Mars", BrowseAssist.topic("Mars | Space - Site", "https://www.a.example/"))
        assertEquals("a.example", BrowseAssist.topic("", "https://www.a.example/x"))
        val ranked = BrowseAssist.rankSources(listOf("A" to "https://blog.example/1", "B" to "https://blog.example/2",
            "N" to "https://www.nasa.gov/mars", "W" to "https://en.wikipedia.org/wiki/Mars", "F" to "ftp://x.example/",
            "C" to "http://c.example/", "D" to "https://d.example/", "E" to "https://e.example/"))
        assertEquals(listOf("N", "W", "A", "D", "E"), ranked.map { it.first })
    }

    /** A host that only ends in a trusted name (notbbc.com) is not a trusted source. */
    @Test fun lookalikeHostIsNotTrusted() {
        assertEquals(1, BrowseAssist.trust("https://notbbc.com/news"))
        assertEquals(3, BrowseAssist.trust("https://www.bbc.com/news"))
    }
}
