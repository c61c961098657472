package com.norletia.pro

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.browser.ExternalLinkMode
import com.norletia.pro.browser.toggleMenu
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/** What MainActivity does with links from other apps, and the menu's print entry on the page they open. */
@RunWith(RobolectricTestRunner::class)
class ExternalLinksTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    private fun launch(url: String): org.robolectric.android.controller.ActivityController<MainActivity> {
        // Paused before the start, so the screen's endless animations can't spin the looper.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        return Robolectric.buildActivity(MainActivity::class.java, view(url)).setup().also { StartApp.settle(1) }
    }

    @After fun leave() {
        app.getSharedPreferences("nxt_links", 0).edit().clear().commit()
        kotlinx.coroutines.runBlocking { com.norletia.pro.browser.BrowserViewModel(app).writeTabs(emptyList(), "") }
    }

    /** Settings › "Open links from other apps in …" decides where a link from another app opens. */
    @Test fun linksFromOtherAppsOpenWhereTheSettingSays() {
        ExternalLinkMode.set(app, ExternalLinkMode.BACKGROUND)
        val c = launch("https://a.example/")
        val vm = c.get().browserVm
        val s = vm.state.value
        assertTrue(s.tabs.any { it.url == "https://a.example/" })
        assertTrue(s.tab.url != "https://a.example/")
        ExternalLinkMode.set(app, ExternalLinkMode.CURRENT)
        val n = vm.state.value.tabs.size
        c.newIntent(view("https://b.example/")); StartApp.settle(1)
        assertEquals(n, vm.state.value.tabs.size)
        assertEquals("https://b.example/", vm.state.value.tab.url)
    }

    /** Menu › "Print / PDF" hands the active page to the system print dialog. */
    @Test fun menuPrintReachesThePrintDialog() {
        val vm = launch("https://a.example/").get().browserVm
        vm.onPageStarted(vm.activeTabId, "https://a.example/")
        vm.toggleMenu(true); StartApp.settle(1)
        val field = { windowSemanticsNodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "menu_search_field" } }
        field().config[SemanticsActions.SetText].action!!(AnnotatedString("Print / PDF")); StartApp.settle(1)
        field().config[SemanticsActions.OnImeAction].action!!(); StartApp.settle(1)
        // The page went to the system's PrintManager (Robolectric has no print service behind it to show the dialog).
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { "android.software.print" in it.msg })
        assertFalse(vm.state.value.pendingPrint)
    }
}
