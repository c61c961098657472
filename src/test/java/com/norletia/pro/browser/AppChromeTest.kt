/*
 * Checks the browser chrome rules held by AppChrome: the per-tab theme tint, app-like site
 * detection, bars that scroll away, and reel pages whose bars float and show only for a short
 * reveal window. Each test sends page-start, theme and scroll events to AppChrome. It then reads
 * the resulting bar layout from bars().
 */
package com.norletia.pro.browser

import android.app.Application
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppChromeTest {
    /** A themed page gets its tint and app-like bars that scroll away; a new site starts clean. */
    @Test fun appLikeSiteChrome() {
        AppChrome.onPageStarted("t1", "https://www.netflix.com/browse")
        assertTrue(AppChrome.appSiteFor("t1", "https://www.netflix.com/browse"))
        AppChrome.reportTheme("t1", "#112233", null, null, false)
        assertEquals(Color(0xFF112233), AppChrome.tintFor("t1"))
        // One scroll step at time 10 000 ms is enough to set scrollHidden. That value is passed to
        // bars() below as scrolledAway.
        AppChrome.onScroll(1, now = 10_000L)
        assertTrue(AppChrome.scrollHidden)
        val b = AppChrome.bars(onPage = true, fullScreen = false, inPip = false, imeOpen = false, reel = false,
            reelShown = false, appLike = true, scrolledAway = AppChrome.scrollHidden)
        assertFalse(b.top || b.bottom)
        // Starting a different site on the same tab id clears the tint, the scroll-away state and
        // the app-like flag.
        AppChrome.onPageStarted("t1", "https://example.org/")
        assertNull(AppChrome.tintFor("t1"))
        assertFalse(AppChrome.scrollHidden)
        assertFalse(AppChrome.appSiteFor("t1", "https://example.org/"))
    }

    /** Reels are known by URL, and their bars float and show only while revealed. */
    @Test fun reelsFloatTheirBars() {
        // Uses tab id t2, apart from the t1 of the other test. With no tab id, a reel URL is not
        // treated as a reel.
        assertTrue(AppChrome.reelFor("t2", "https://www.youtube.com/shorts/abc"))
        assertFalse(AppChrome.reelFor(null, "https://www.youtube.com/shorts/abc"))
        val hidden = AppChrome.bars(true, false, false, false, reel = true, reelShown = false, appLike = true, scrolledAway = false)
        assertEquals(AppChrome.Bars(false, false, true, true), hidden)
        // Revealed at 10 000 ms, the bars are still up at 12 999 ms and gone at 13 000 ms, so the
        // window is just under 3 000 ms.
        assertTrue(AppChrome.reelBarsVisible(10_000L, 12_999L) && !AppChrome.reelBarsVisible(10_000L, 13_000L))
    }
}
