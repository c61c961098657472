/*
 * Checks BrowserViewModel's navigation rules without loading pages. They cover how address-bar
 * text becomes a URL, when a redirect back to a site just left is refused, and the memory of
 * redirect hops. They also cover the shield switch and when external schemes and Play Store links
 * raise the ask dialog. Two pure policies are tested alongside: LivePolicy.victims, which picks
 * live WebViews to drop, and CrashRecovery.shouldAsk.
 */
package com.norletia.pro.browser

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrowserRulesTest {
    private fun vm() = BrowserViewModel(RuntimeEnvironment.getApplication()).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun addressBarInputRules() {
        val vm = vm()
        // A bare host gets https and an explicit scheme is kept; host:port also gets https. Text
        // with spaces becomes a search URL with + between words, and a single dotless word is
        // searched rather than taken as a host.
        assertEquals("https://example.com", vm.urlForInput("example.com"))
        assertEquals("http://x.org/p", vm.urlForInput("http://x.org/p"))
        assertEquals("https://localhost:8080", vm.urlForInput("localhost:8080"))
        assertTrue(vm.urlForInput("what is kotlin").contains("what+is+kotlin"))
        assertTrue(vm.urlForInput("example").contains("example"))
        assertFalse(vm.urlForInput("example").startsWith("https://example"))
    }

    @Test
    fun navigationPolicies() {
        val vm = vm()
        vm.navigateTo("https://news.example.com/story")
        val id = vm.state.value.activeTabId
        vm.onPageStarted(id, "https://news.example.com/story")
        // After Back leaves a site, a gesture-less redirect straight back to it is refused.
        vm.goBack()
        // After goBack, a load back to the host just left is blocked only when no gesture comes
        // with it. A tap, or a different host, passes.
        assertTrue(vm.redirectGuardBlocks(id, "https://news.example.com/again", hasGesture = false))
        assertFalse(vm.redirectGuardBlocks(id, "https://news.example.com/again", hasGesture = true))
        assertFalse(vm.redirectGuardBlocks(id, "https://other.example.org/", hasGesture = false))
        // Redirect hops are remembered so Back can skip them.
        vm.markHop(id, "https://t.example/hop")
        assertTrue(vm.isHop(id, "https://t.example/hop"))
        // The shield follows the ad-block switch.
        assertTrue(vm.shieldActiveFor("https://site.example/"))
        // Writes the state flow directly, so no stored setting changes; the shield then follows
        // adBlock in state.
        vm._state.value = vm.state.value.copy(adBlock = false)
        assertFalse(vm.shieldActiveFor("https://site.example/"))
        // The live-WebView LRU keeps at most the allowed number, sparing kept and playing tabs.
        val live = listOf(LivePolicy.Live("a", 1, false), LivePolicy.Live("b", 2, true), LivePolicy.Live("c", 3, false),
            LivePolicy.Live("d", 4, false), LivePolicy.Live("e", 5, false))
        // Five live views and a limit of three mean two must go. a is kept and b is playing, so c
        // and d, with lower numbers than e, are dropped.
        assertEquals(listOf("c", "d"), LivePolicy.victims(live, setOf("a"), 3))
        // Three live views at a limit of three leave nothing to drop.
        assertTrue(LivePolicy.victims(live.take(3), emptySet(), 3).isEmpty())
        // Crash recovery asks only with tabs to restore after an unclean exit or a safe start.
        assertTrue(CrashRecovery.shouldAsk(unclean = true, safeStart = false, restorableTabs = 2))
        assertFalse(CrashRecovery.shouldAsk(unclean = true, safeStart = false, restorableTabs = 0))
        assertFalse(CrashRecovery.shouldAsk(unclean = false, safeStart = false, restorableTabs = 3))
    }

    @Test
    fun externalLinksNeedATapAndPlayStoreLinksAsk() {
        val vm = vm()
        // Without a gesture the tel: link is dropped silently. With one, it waits in extAsk until
        // answered, and a false answer clears it.
        vm.onExternalScheme("tel:123", hasGesture = false)
        assertEquals(null, vm.extAsk.value)
        vm.onExternalScheme("tel:123", hasGesture = true)
        assertEquals("tel:123", vm.extAsk.value?.uri)
        vm.answerExtAsk(false)
        assertEquals(null, vm.extAsk.value)
        assertTrue(vm.playStoreLink("https://play.google.com/store/apps/details?id=org.example"))
        // A Play Store web link becomes a market: URI with the same id, offered through the same
        // ask. The same path on another host is not treated as a Play Store link.
        assertEquals("market://details?id=org.example", vm.extAsk.value?.uri)
        assertFalse(vm.playStoreLink("https://example.com/store/apps/details?id=x"))
    }
}
