package com.norletia.pro

import android.content.Intent
import android.net.Uri
import com.norletia.pro.browser.BgWebView
import com.norletia.pro.browser.ExternalLinkMode
import com.norletia.pro.browser.webViews
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * One walk from the start (the intro runs once a process): a print asked for on Home, a
 * background tab from another app, and the active tab after a restart each end on a live page.
 */
@RunWith(RobolectricTestRunner::class)
class TabsComeBackStartTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After fun leave() {
        ctx.getSharedPreferences("nxt_links", 0).edit().clear().commit()
        kotlinx.coroutines.runBlocking { com.norletia.pro.browser.BrowserViewModel(ctx).writeTabs(emptyList(), "") }
    }

    /** The active tab's live WebView is on [url], shown in the page host. */
    private fun FromStart.shows(url: String) {
        until { (vm.webViews.peek(vm.activeTabId) as? BgWebView)?.let { it.parent != null && !it.parked } == true }
        val page = page() as BgWebView
        assertEquals(url, shadowOf(page).lastLoadedUrl)
        assertTrue(page.parent != null && !page.parked)
    }

    @Test fun printFromHomeBackgroundTabAndRestartEachReachTheirPage() {
        val app = FromStart().home()
        // Print / PDF on Home waits for a page, and is carried out once one has loaded.
        app.menu("Print / PDF")
        assertTrue(app.vm.state.value.pendingPrint)
        app.go("https://a.example/")
        app.page().webViewClient.onPageFinished(app.page(), "https://a.example/")
        assertFalse(app.vm.state.value.pendingPrint)
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { "android.software.print" in it.msg })

        // A link from another app opens in a background tab, which loads when switched to.
        ExternalLinkMode.set(ctx, ExternalLinkMode.BACKGROUND)
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://b.example/"))); app.settle()
        app.tap("Tabs (2)"); app.type("b.example", "Search tabs"); app.tap("New Tab")
        app.shows("https://b.example/")

        // A restart: a new activity and view model over the saved tabs show the active tab's page.
        app.until { kotlinx.coroutines.runBlocking { app.vm.prefs.getString("active_tab_v3") } == app.vm.activeTabId }
        app.controller.pause().stop().destroy()
        val again = FromStart().apply { activity = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
        again.shows("https://b.example/")
    }
}
