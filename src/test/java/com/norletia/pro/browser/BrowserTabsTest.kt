/*
 * Exercises BrowserViewModel's tab lifecycle: typed loads and page events, and opening, switching,
 * closing and reopening tabs. It also covers popups from window.open, duplicate cleanup, container
 * cookie isolation, load errors with their recovery, and the session across a new view model. Each
 * test builds a view model and idles the main looper, so its start-up work has run before the
 * first call. Persistence tests write tabs through writeTabs and IncognitoVault, then read them
 * back with restoreTabs on a second instance over the same app storage, as a restart would.
 */
package com.norletia.pro.browser

import android.app.Application
import android.os.Looper
import android.webkit.CookieManager
import com.norletia.pro.diagnostics.StartupGuard
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrowserTabsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun vm() = BrowserViewModel(app).also { idle() }

    @Test
    fun typedAddressLoadsInActiveTabAndPageEventsUpdateIt() {
        val vm = vm()
        vm.navigateTo("example.com/a")
        val id = vm.state.value.activeTabId
        // Typed text without a scheme is completed to https before the LoadUrl command is issued.
        assertEquals(WebCommand.LoadUrl("https://example.com/a"), vm.webCmd.value)
        vm.onPageStarted(id, "https://example.com/a")
        vm.onProgress(id, 40)
        vm.onTitle(id, "https://example.com/a", "Example")
        vm.onFavicon(id, "AAA=")
        val tab = vm.state.value.tab
        assertEquals("Example", tab.title)
        assertEquals(40, tab.progress)
        // Progress at 40 with no finish event leaves the tab loading.
        assertTrue(tab.isLoading)
        assertEquals("AAA=", tab.faviconB64)
        // A query goes to the chosen search engine.
        vm.navigateTo("kotlin flows")
        val load = vm.webCmd.value as WebCommand.LoadUrl
        // The URL is passed as the assertion message, so a failure shows what the search engine
        // URL became.
        assertTrue(load.url, load.url.contains("kotlin+flows"))
    }

    @Test
    fun newSwitchCloseReopenAndPopupTabs() {
        val vm = vm()
        val first = vm.state.value.activeTabId
        val second = vm.newTab("https://example.org/", incognito = false)
        assertEquals(second, vm.state.value.activeTabId)
        vm.switchTab(first)
        assertEquals(first, vm.state.value.activeTabId)
        // A closed tab is kept for reopenClosedTab, which brings back its URL in the active tab.
        vm.closeTab(second)
        assertFalse(vm.state.value.tabs.any { it.id == second })
        vm.reopenClosedTab()
        assertEquals("https://example.org/", vm.state.value.tab.url)
        // window.open: the popup becomes active; closing it returns to its opener.
        val opener = vm.state.value.activeTabId
        val popup = vm.openPopupTab(opener)
        assertEquals(opener, vm.popupOpenerOf(popup))
        // A popup is recorded with its opener and is not counted as a user-opened tab.
        assertFalse(vm.isUserOpenedTab(popup))
        vm.closePopupTab(popup)
        assertEquals(opener, vm.state.value.activeTabId)
        // The last tab closing leaves one fresh tab.
        vm.closeOtherTabs(opener)
        // Closing every tab still leaves one fresh tab, so the tab list is not empty afterwards.
        vm.closeTab(opener)
        assertEquals(1, vm.state.value.tabs.size)
        // Older duplicates of a page close; a private tab is not a duplicate of a normal one.
        repeat(2) { vm.newTab("https://example.org/") }
        vm.newTab("https://example.org/", incognito = true)
        assertTrue(vm.state.value.tab.isIncognito)
        // Of the two normal example.org tabs only the older closes, giving the count of 1. The
        // private tab on the same URL is left open.
        assertEquals(1, vm.closeDuplicateTabs())
        // A container tab keeps its own cookies: they leave the jar while another tab is in front.
        val plain = vm.activeTabId
        vm.newContainerTab()
        val box = vm.activeTabId
        // Containers is told the container tab's page URL, so cookies for that site are tied to
        // the tab.
        Containers.onPageUrl(box, "https://c.test/")
        CookieManager.getInstance().setCookie("https://c.test/", "k=box")
        // idle() runs the switch's pending main-looper work before the jar is read.
        vm.switchTab(plain); idle()
        assertFalse(CookieManager.getInstance().getCookie("https://c.test/").orEmpty().contains("k=box"))
        vm.switchTab(box); idle()
        assertEquals("k=box", CookieManager.getInstance().getCookie("https://c.test/"))
    }

    @Test
    fun loadErrorAndRendererGoneReachRecoveryAndRetryReloads() {
        val vm = vm()
        vm.navigateTo("https://example.net/")
        val id = vm.state.value.activeTabId
        vm.onTabLoadError(id, "https://example.net/", "network", "No connection")
        assertEquals("network", vm.state.value.tab.errorKind)
        // A renderer crash replaces the network error with crash and leaves no back history.
        vm.onTabRendererGone(id, "https://example.net/", crashed = true)
        assertEquals("crash", vm.state.value.tab.errorKind)
        assertFalse(vm.state.value.tab.canGoBack)
        // Retry clears the error and reloads the URL that failed.
        vm.retryTab()
        assertNull(vm.state.value.tab.errorKind)
        assertEquals(WebCommand.LoadUrl("https://example.net/"), vm.webCmd.value)
        // The overlay's Go Back answer.
        vm.goBack()
        assertEquals(WebCommand.GoBack, vm.webCmd.value)
        // A blank page reloads once, then shows the blank notice.
        vm.onBlankPage(id, "https://example.net/")
        // The first blank report on a URL triggers a reload; the second report on the same URL
        // sets the blank notice.
        vm.onBlankPage(id, "https://example.net/")
        assertEquals("blank", vm.state.value.tab.errorKind)
        // Close Tab.
        vm.closeTab()
        assertFalse(vm.state.value.tabs.any { it.id == id })
    }

    @Test
    fun tabsAndIncognitoVaultSurviveRestart() {
        val vm = vm()
        val normal = vm.newTab("https://example.com/keep", incognito = false)
        vm.newTab("https://example.com/private", incognito = true)
        val tabs = vm.state.value.tabs
        // writeTabs is suspending, hence runBlocking. It and the vault save both finish before the
        // second instance reads.
        runBlocking { vm.writeTabs(tabs, normal) }
        IncognitoVault.save(app, tabs, false, normal)
        // A second view model over the same app storage plays the part of a restart.
        val again = BrowserViewModel(app)
        runBlocking { again.restoreTabs() }
        val urls = again.state.value.tabs.map { it.url }
        assertTrue(urls.toString(), "https://example.com/keep" in urls)
        assertTrue(urls.toString(), "https://example.com/private" in urls)
        assertTrue(again.state.value.tabs.first { it.url.endsWith("private") }.isIncognito)
        assertTrue(again.state.value.tabsRestored)
        // Leaving the app on purpose wipes the private tabs.
        IncognitoVault.onNormalExit(app)
        assertTrue(IncognitoVault.load(app).isEmpty())
    }

    @Test
    fun crashRecoveryAskHoldsTheTabsUntilAnswered() {
        val vm = vm()
        val id = vm.newTab("https://example.com/saved", incognito = false)
        runBlocking { vm.writeTabs(vm.state.value.tabs, id) }
        // The last start never became stable, so this one is unclean.
        app.getSharedPreferences("norletia_startup", 0).edit().putBoolean("booting", true).commit()
        StartupGuard.onProcessStart(app)
        try {
            val again = BrowserViewModel(app)
            runBlocking { again.restoreTabs() }
            idle()
            assertTrue(again.state.value.crashRecoveryPrompt)
            // Until the prompt is answered, the saved tab is held back rather than restored.
            assertFalse(again.state.value.tabs.any { it.url.endsWith("saved") })
            again.answerCrashRecovery(true)
            assertTrue(again.state.value.tabs.any { it.url.endsWith("saved") })
            assertFalse(again.state.value.crashRecoveryPrompt)
        } finally {
            // Clearing the recovery state and the stored tab list keeps later tests from starting
            // unclean or inheriting this session.
            StartupGuard.recoveryAnswered()
            runBlocking { vm.writeTabs(emptyList(), "") } // the stored session would outlive this test
        }
    }
}
