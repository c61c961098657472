/*
 * Checks that BrowserViewModel's commands land on the active tab's real WebView, and that the
 * page-side bridges reach their handlers. The page helper loads a URL and returns the live WebView
 * from the webViews engine. That WebView's Robolectric shadow records loads, history moves,
 * evaluated scripts and registered JavaScript interfaces. Tests then push history, set long-press
 * hit results or call bridge methods as page scripts would, idling the main looper after each step
 * so posted work has run. The bridge test touches the shared holders InputGuard and
 * BackgroundMedia, and puts both back before it ends.
 */
package com.norletia.pro.browser

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.webkit.WebView
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.media.MediaDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrowserWebViewsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun pageCommandsReachTheTabsWebViewAndTheLruKeepsTheLiveLimit() {
        val vm = BrowserViewModel(app).also { idle() }
        val engine = vm.webViews
        vm.navigateTo("https://a.test/")
        idle()
        // The load reaches the WebView only after the main looper runs, hence the idle above.
        val wv = engine.peek(vm.activeTabId)!!
        assertEquals("https://a.test/", shadowOf(wv).lastLoadedUrl)
        vm.setTextZoom(150)
        idle()
        assertEquals(150, wv.settings.textZoom)
        repeat(4) { vm.newTab("https://t$it.test/"); idle() }
        // Four new tabs plus the first make five, yet no more than three WebViews stay live.
        assertTrue(engine.liveTabIds().size <= 3)
    }

    @Test
    fun bridgeCopyNeedsATapOnThePage() {
        val vm = BrowserViewModel(app).also { idle() }
        var touched = false
        // The last argument tells the bridge whether the page was touched. Flipping touched lets
        // one bridge show both outcomes.
        val bridge = NorletiaJsBridge(vm, MediaDetector(), vm.activeTabId, null) { touched }
        val cm = app.getSystemService(ClipboardManager::class.java)!!
        bridge.copyText("no tap")
        idle()
        assertNull(cm.primaryClip)
        touched = true
        bridge.copyText("hello")
        idle()
        assertEquals("hello", cm.primaryClip!!.getItemAt(0).text.toString())
    }

    /** A view model with [url] loaded in its active tab's live WebView. */
    private fun page(url: String = "https://a.test/"): Pair<BrowserViewModel, WebView> {
        val vm = BrowserViewModel(app).also { idle() }
        val engine = vm.webViews
        vm.navigateTo(url)
        idle()
        return vm to engine.peek(vm.activeTabId)!!
    }

    @Test
    fun forwardSkipsBlankEntriesReloadAndBackWithNothingBehind() {
        val (vm, wv) = page()
        // The history becomes a, blank, b, and moving back two steps puts the view on a.
        listOf("https://a.test/", "about:blank", "https://b.test/").forEach { shadowOf(wv).pushEntryToHistory(it) }
        wv.goBackOrForward(-2)
        vm.goForward(); idle()
        // From a, one forward step would land on about:blank, so goForward takes two steps to
        // reach b.
        assertEquals(2, shadowOf(wv).goForwardInvocations)
        vm.reload(); idle()
        assertEquals(1, shadowOf(wv).reloadInvocations)
        // Back passes over blank and redirect-hop entries to the real page before them.
        vm.markHop(vm.activeTabId, "file:///s/hop.mht")
        // Starting at index 3, the marked hop at index 2 and the blank at index 1 are passed over,
        // so three steps back reach a.mht at index 0.
        assertEquals(3, NavPolicy.backSteps(listOf("file:///s/a.mht", "about:blank", "file:///s/hop.mht", "file:///s/c.mht"), 3) { vm.isHop(vm.activeTabId, it) })
        // No real page behind: a popup folds back into its opener, a plain tab shows Home.
        val opener = vm.activeTabId
        vm.openPopupTab(opener); vm.navigateTo("https://p.test/"); idle()
        // The popup has no real page behind it, so Back closes it and brings its opener to the
        // front.
        vm.goBack(); idle()
        assertEquals(opener, vm.activeTabId)
        vm.goBack(); idle()
        assertTrue(vm.state.value.showHome)
    }

    @Test
    fun pageToolsRunOnTheTabsWebView() {
        val (vm, wv) = page()
        vm.requestPageSource(); idle()
        // The script result comes back JSON-quoted; the state holds it unquoted.
        shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue("\"<p>hi</p>\"")
        assertEquals("<p>hi</p>", vm.state.value.pageSourceText)
        vm.findInPage("hi"); idle()
        assertEquals("hi", vm.state.value.findInPage)
        assertTrue(vm.toggleDesktopForSite()); idle()
        assertFalse(wv.settings.userAgentString.contains("Mobile"))
        // The screenshot goes to MediaStore as a PNG.
        val png = java.io.ByteArrayOutputStream()
        shadowOf(app.contentResolver).setNextDatabaseIdForInserts(0)
        // The output stream is registered for the row URI the insert hands back, so the bytes the
        // screenshot writes land in png.
        shadowOf(app.contentResolver).registerOutputStream(android.net.Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), png)
        vm.requestScreenshot(); idle()
        assertEquals("Screenshot saved to Pictures/NorletiaPro", ShadowToast.getTextOfLatestToast())
        assertEquals(0x89.toByte(), png.toByteArray().first())
        // The lambda receives the active page URL as its second argument.
        vm.shareCurrentUrl { _, u -> assertEquals("https://a.test/", u) }
        // With no activity to print through, the print waits for the page.
        vm.printTab(vm.activeTabId)
        assertTrue(vm.state.value.pendingPrint)
    }

    @Test
    fun pageBridgesReachTheirHandlers() {
        val (vm, wv) = page()
        val bridge = shadowOf(wv).getJavascriptInterface("NorletiaBridge") as NorletiaJsBridge
        val t = SystemClock.uptimeMillis()
        // A real touch on the WebView supplies the user gesture that share needs before it may
        // open the chooser.
        wv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        bridge.share("{\"title\":\"T\",\"url\":\"https://a.test/s\"}"); idle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        bridge.onDownloadAttr("https://a.test/f", "report.pdf")
        // The filename from the page's download attribute becomes the Content-Disposition later
        // asked for that same URL.
        assertEquals("attachment; filename=\"report.pdf\"", vm.dispositionFor(vm.activeTabId, "https://a.test/f", null))
        bridge.onMediaState("{\"playing\":true,\"title\":\"Song\"}"); idle()
        assertTrue(com.norletia.pro.media.BackgroundMedia.isTabPlaying(vm.activeTabId))
        // The platform serves the foreground start (else the pending start outlives this test).
        org.robolectric.Robolectric.buildService(com.norletia.pro.media.MediaPlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).destroy()
        // Page text for read-aloud is taken only while the app asked for it.
        bridge.onPageText("unasked"); idle()
        assertEquals("", vm.state.value.pendingTtsText)
        // Setting the ask time to now opens the window in which onPageText is accepted.
        vm.pageTextAskedAt = System.currentTimeMillis()
        bridge.onPageText("Page words"); idle()
        assertEquals("Page words", vm.state.value.pendingTtsText)
        (shadowOf(wv).getJavascriptInterface("NxtAssist") as NxtAssistBridge).focus(1, 0); idle()
        assertTrue(InputGuard.typing())
        // InputGuard state is shared, so it is put back to not-focused for later tests.
        InputGuard.onFocus(false, false)
        // A translate batch from the tab being translated is translated and handed back to the page.
        vm.trArmedTab = vm.activeTabId
        bridge.translateBatch("{\"lang\":\"de\",\"total\":2,\"items\":[[0,\"Hello, world!\"],[1,\"Good morning Zorblax\"]]}")
        // Waits up to about five seconds, 250 rounds of 20 ms, for this tab to be marked
        // translated. Once it is, the loop stops idling and sleeping.
        repeat(250) { if (vm.state.value.translatedTabId != vm.activeTabId) { idle(); Thread.sleep(20) } }
        val applied = shadowOf(wv).lastEvaluatedJavascript
        assertTrue(applied, applied.contains("Hallo, Welt!") && applied.contains("Gut Morgen Zorblax"))
        // Reports playback stopped, so the tab is not left playing for later tests.
        bridge.onMediaState("{\"playing\":false}"); idle()
    }

    @Test
    fun longPressOnAnImageOrLinkOpensItsMenu() {
        val (vm, wv) = page()
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://a.test/i.png"))
        // Calling the shadow's long-click listener directly runs the same menu path as a long
        // press.
        shadowOf(wv).onLongClickListener.onLongClick(wv)
        assertEquals("https://a.test/i.png", vm.state.value.imageMenu?.imageUrl)
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://a.test/next"))
        shadowOf(wv).onLongClickListener.onLongClick(wv)
        // A link hit goes to DownloadPrompt.linkMenu, whose first part is the link URL.
        assertEquals("https://a.test/next", DownloadPrompt.linkMenu?.first)
    }
}
