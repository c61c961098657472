/*
 * Saves user choices and visits through BrowserViewModel, then builds a second view model over the
 * same DataStore and checks that they come back. Because saves and loads run off the main thread,
 * every step waits with until, which idles the main looper and sleeps until a condition holds or
 * five seconds pass. The DataStore contents, the active theme and the ad-block flag are captured
 * when the test instance is made. They are put back after each test, so later tests start from
 * what was found.
 */
package com.norletia.pro.browser

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.norletia.pro.data.prefs.dataStore
import com.norletia.pro.shield.FilterEngine
import com.norletia.pro.shield.Shield
import com.norletia.pro.ui.menu.AdBlocker
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What the user saves comes back in a new view model over the same DataStore (a restart). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RestartRestoreTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A snapshot of every stored preference, taken when the test instance is created and written
     * back in leaveAsFound.
     */
    private val found = runBlocking { app.dataStore.data.first() }
    private val theme = ActiveTrendingTheme.palette.id
    private val adBlocker = AdBlocker.ENABLED.value

    /** Runs the main looper until [ok] holds: saves and restores go through the store off the main thread. */
    private fun until(ok: () -> Boolean) {
        // Five seconds at most. On timeout, until returns quietly and the next assertion reports
        // the failure.
        val end = System.currentTimeMillis() + 5000
        while (!ok() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** A view model whose start has read the store (the theme and safe-mode values differ from the state's first ones). */
    private fun started() = BrowserViewModel(app).also { vm ->
        until { vm.state.value.run { trendingThemeId.isNotEmpty() && !safeMode && tabsRestored } }
        // A further 200 ms lets any remaining start-up work settle before the test acts.
        val settle = System.currentTimeMillis() + 200
        until { System.currentTimeMillis() > settle }
    }

    @After fun leaveAsFound() {
        // Clearing before adding back what was found removes keys the test created, as well as
        // restoring changed ones.
        runBlocking { app.dataStore.edit { it.clear(); it += found } }
        ActiveTrendingTheme.apply(theme)
        AdBlocker.ENABLED.value = adBlocker
    }

    @Test fun bookmarksAndSettingsComeBack() {
        val vm = started()
        vm.addBookmarkManual("A", "https://a.example/", false)
        vm.addBookmarkManual("B", "https://b.example/", false)
        vm.selectEngine("duckduckgo")
        vm.selectLanguage("de-DE")
        vm.setTranslateLang("de")
        vm.selectPremiumTheme("ocean_gloss")
        vm.toggleAdBlock()
        vm.setDesktopMode(true)
        // The new view model must not be built before the saves are stored, so the test waits for
        // each value to show in the preference flows.
        val p = vm.prefs // the saves land before the restart
        until { runBlocking { p.desktopMode.first() && !p.adBlock.first() && p.trendingThemeId.first() == "ocean_gloss" && p.translateLangCode.first() == "de" &&
            p.languageCode.first() == "de-DE" && p.searchEngineId.first() == "duckduckgo" && p.bookmarksJson.first().contains("b.example") } }
        val again = BrowserViewModel(app)
        // Waits for the stored values to be read back into the new state before asserting.
        until { again.state.value.run { desktopMode && !adBlock && bookmarks.size == 2 && trendingThemeId == "ocean_gloss" } }
        val s = again.state.value
        assertEquals(listOf("https://a.example/", "https://b.example/"), s.bookmarks.map { it.url })
        assertEquals(listOf("duckduckgo", "de-DE", "de", "ocean_gloss"), listOf(s.searchEngineId, s.languageCode, s.translateLangCode, s.trendingThemeId))
        // The restored theme is applied to ActiveTrendingTheme as well, not only to state.
        assertEquals("ocean_gloss", ActiveTrendingTheme.palette.id)
        assertTrue(s.desktopMode && !s.adBlock)
    }

    @Test fun finishedVisitsMakeHistoryAndTheShieldCountsTheTabInFront() {
        val vm = started()
        val pages = listOf("https://one.test/", "https://two.test/", "https://three.test/")
        /** A tab whose WebView runs the platform's load callbacks for each page it loads from now on. */
        fun tab(incognito: Boolean) {
            vm.newTab("about:blank", incognito)
            // Waiting for the WebView makes sure the shadow below belongs to this tab's view.
            until { vm.webViews.peek(vm.activeTabId) != null }
            // From now on, each load in this WebView runs the successful-load client callbacks,
            // which is what records a visit.
            shadowOf(vm.webViews.peek(vm.activeTabId)!!).performSuccessfulPageLoadClientCallbacks()
        }
        tab(incognito = true)
        vm.navigateTo("https://private.test/")
        // The private visit must finish before the normal tab opens. The exact history list below
        // then shows that it left no entry.
        until { vm.state.value.tab.run { url == "https://private.test/" && !isLoading } }
        tab(incognito = false)
        // Each navigation waits until its page heads the history, so the history reads newest
        // first.
        pages.forEach { vm.navigateTo(it); until { vm.state.value.history.firstOrNull()?.url == it } }
        assertEquals(pages.reversed(), vm.state.value.history.map { it.url })
        // Waits until the history JSON in prefs holds three entries before the restart.
        until { BrowserViewModel.parseHistory(runBlocking { vm.prefs.historyJson.first() }).size == 3 }
        val again = BrowserViewModel(app)
        until { again.state.value.history.size == 3 && again.state.value.tabsRestored }
        assertEquals(pages.reversed(), again.state.value.history.map { it.url })
        // The Privacy panel's counters follow the tab in front.
        Shield.onRequest(again.activeTabId, "https://ads.test/a.js", "https://three.test/", FilterEngine.Category.AD)
        until { Shield.activeStats.value.ads > 0 }
        assertEquals(Shield.statsFor(again.activeTabId), Shield.activeStats.value)
    }
}
