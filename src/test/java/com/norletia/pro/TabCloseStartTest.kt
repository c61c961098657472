package com.norletia.pro

import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.TabStateStore
import com.norletia.pro.browser.webViews
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One walk from the start: a popup's window.close() shows its opener and brings back no
 * other tab, and "Close all" over four tabs leaves one Home tab with no closed tab's WebView or
 * saved state left and none made during the close.
 */
@RunWith(RobolectricTestRunner::class)
class TabCloseStartTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After fun leave() {
        kotlinx.coroutines.runBlocking { com.norletia.pro.browser.BrowserViewModel(ctx).writeTabs(emptyList(), "") }
    }

    /** Opens the tab on [host] from the switcher's search. */
    private fun FromStart.switchTo(host: String) {
        tap("Tabs (4)"); type(host, "Search tabs"); tap("New Tab")
    }

    @Test fun popupCloseAndCloseAllLeaveNoClosedTabLive() {
        val app = FromStart().home()
        // Four pages in four tabs (their history kept, so an evicted tab's state is saved).
        listOf("a", "b", "c", "d").forEachIndexed { i, h ->
            if (i > 0) { app.tap("Tabs ($i)"); app.tap("New Normal tab") }
            app.go("https://$h.example/"); shadowOf(app.page()).pushEntryToHistory("https://$h.example/")
        }
        // Back to a, b, then c: d's WebView is the one evicted (3 live at most).
        listOf("a", "b", "c").forEach { app.switchTo("$it.example") }
        val tabs = app.vm.state.value.tabs.map { it.id }
        val opener = app.vm.activeTabId

        // A page of c opens a popup; its window.close() shows c, with d not revived and no tab evicted.
        val page = app.page()
        page.webChromeClient!!.onCreateWindow(page, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = page.WebViewTransport() })
        app.settle()
        val popup = app.vm.activeTabId
        val live = app.vm.webViews.liveTabIds() - popup
        app.page().webChromeClient!!.onCloseWindow(app.page()); app.settle()
        assertEquals(opener, app.vm.activeTabId)
        assertEquals(live, app.vm.webViews.liveTabIds())

        // Close all: one Home tab; each live WebView is torn down once and none is made.
        val gen = app.vm.state.value.webViewGeneration + live.size
        app.tap("Tabs (4)"); app.tap("Close all") // then the confirm dialog's "Close all"
        val ok = windowSemanticsNodes().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Close all" }
        ok.config[SemanticsActions.OnClick].action!!()
        // Saved states go with the close, not only with the next write of the tab list.
        assertTrue((tabs + popup).none { TabStateStore.get(ctx, it) != null })
        app.settle()
        assertTrue(app.vm.state.value.tabs.size == 1 && app.vm.state.value.showHome)
        assertTrue(app.vm.webViews.liveTabIds().isEmpty())
        assertEquals(gen, app.vm.state.value.webViewGeneration)
    }
}
