package com.norletia.pro.ui.navigation

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import org.robolectric.RuntimeEnvironment
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.WebCommand
import com.norletia.pro.browser.clearSuggestions
import com.norletia.pro.browser.onOmniboxFocus
import com.norletia.pro.browser.submitAddressOrSearch
import com.norletia.pro.browser.updateAddress
import com.norletia.pro.data.model.HistoryEntry
import com.norletia.pro.search.PersonalSuggest
import com.norletia.pro.search.Suggest
import com.norletia.pro.ui.components.DoubleTapClear
import com.norletia.pro.ui.components.SearchChips
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrowserChromeTest {
    private val vm = BrowserViewModel(RuntimeEnvironment.getApplication())

    /** Typing a visited host's prefix inline-completes it, lists it, and Go loads the completed site. */
    @Test fun omniboxCompletesAndLoads() {
        vm._state.update { it.copy(history = listOf(HistoryEntry("GitHub", "https://github.com/explore"))) }
        vm.updateAddress("git")
        val s = vm.state.value
        assertEquals("hub.com", s.inlineSuffix)
        assertEquals(Suggest.Kind.SITE, s.suggestions.first().kind)
        vm.submitAddressOrSearch()
        assertEquals(WebCommand.LoadUrl("https://github.com/"), vm.webCmd.value)
        assertTrue(vm.state.value.suggestions.isEmpty())
        assertFalse(vm.state.value.showHome)
    }

    /** Focus on an empty bar lists top sites; clearing drops the list and the inline tail. */
    @Test fun zeroSuggestAndClear() {
        fun until(done: () -> Boolean) = repeat(250) { if (!done()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        until { vm.state.value.tabsRestored || vm.state.value.crashRecoveryPrompt }   // restored tabs would set the bar's text
        vm._state.update { it.copy(history = listOf(HistoryEntry("Wiki", "https://en.wikipedia.org/wiki/A"))) }
        vm.onOmniboxFocus()
        until { vm.state.value.suggestions.isNotEmpty() }
        // Past searches (no url) come first.
        assertEquals("https://en.wikipedia.org/", vm.state.value.suggestions.first { it.url.isNotBlank() }.url)
        vm.clearSuggestions()
        assertTrue(vm.state.value.suggestions.isEmpty())
    }

    /** A typed query searches with the selected engine; chips and double-tap rules of the bar. */
    @Test fun queriesSearchAndChipRules() {
        vm.submitAddressOrSearch("red fox")
        val url = (vm.webCmd.value as WebCommand.LoadUrl).url
        assertTrue(url, url.endsWith("red+fox"))
        assertEquals("red fox", SearchChips.queryOf(url))
        PersonalSuggest.remove(Suggest.Item("red fox", Suggest.Kind.PAST))   // the search was recorded
        assertTrue(DoubleTapClear.isDouble(1_000L, 1_200L, 3f, 3f))
        assertFalse(DoubleTapClear.isDouble(1_000L, 2_000L, 3f, 3f))
    }

    /** The tabs button opens the switcher; its actions open and de-duplicate tabs; Done hides it. */
    @Test fun tabSwitcherActions() {
        BottomChromeOpenTabs(vm)()
        assertTrue(vm.state.value.showTabSwitcher)
        val overflow = mutableStateOf(true)
        TabSwitcherNewTabAction(vm, overflow)()
        assertFalse(overflow.value)
        assertEquals(2, vm.state.value.tabs.size)
        vm.navigateTo("https://a.example/")
        vm.newTab("https://a.example/")
        TabSwitcherCloseDuplicates(vm)()
        assertEquals(2, vm.state.value.tabs.size)
        BottomChromeOpenTabs(vm)()
        TabSwitcherHideSwitcher(vm)()
        assertFalse(vm.state.value.showTabSwitcher)
    }
}
