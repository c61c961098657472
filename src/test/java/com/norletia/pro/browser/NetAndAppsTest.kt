/*
 * Tests the pure rule functions for secure DNS, proxy overrides and memory trimming, then the
 * MiniApps store and the pinned-page shortcut. resolveWith takes the fetch function as its last
 * argument, so DNS answers come from a lambda and no network is used.
 */
package com.norletia.pro.browser

import android.content.pm.ShortcutManager
import com.norletia.pro.miniapps.MiniApps
import com.norletia.pro.net.ProxyGuard
import com.norletia.pro.net.SecureDns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetAndAppsTest {
    @Test
    fun secureDnsResolvesThroughTheChosenDohServer() {
        val asked = ArrayList<String>()
        // Stand-in DoH server: answers the AAAA query only.
        val answer = SecureDns.resolveWith(SecureDns.Mode.GOOGLE, "Example.com") { url ->
            asked += url
            // Only URLs ending in type=28, the AAAA record type, get an answer; anything else gets
            // status 3.
            if (url.endsWith("type=28")) """{"Status":0,"Answer":[{"type":28,"TTL":5,"data":"2001:db8::1"}]}""" else """{"Status":3}"""
        }
        // The first query is for type 1, an A record, with the name lowercased, sent to the chosen
        // provider's resolve URL.
        assertEquals("https://dns.google/resolve?name=example.com&type=1", asked.first())
        assertEquals(listOf("2001:db8::1"), answer.ips)
        // The answer's TTL of 5 comes out as 30.
        assertEquals(30, answer.ttlSec)
        assertTrue(answer.ok)
        // In OFF mode the lookup lambda must never run, and the result reports failure.
        assertFalse(SecureDns.resolveWith(SecureDns.Mode.OFF, "example.com") { error("no lookup when off") }.ok)
        assertTrue(SecureDns.shouldProxy(SecureDns.Mode.CLOUDFLARE, setOf("a.example"), "https://a.example/x", "GET"))
        // Only the GET to a listed host is proxied; a POST to the same URL is not.
        assertFalse(SecureDns.shouldProxy(SecureDns.Mode.CLOUDFLARE, setOf("a.example"), "https://a.example/x", "POST"))
    }

    @Test
    fun proxyOverridesAndMemoryTrimRules() {
        // A TOR override is allowed only in the :tor process, not in the main one. A BROWSER_VPN
        // override in the main process is allowed when the last flag is true.
        assertTrue(ProxyGuard.mayOverride("com.norletia.pro:tor", ProxyGuard.Reason.TOR, false))
        assertFalse(ProxyGuard.mayOverride("com.norletia.pro", ProxyGuard.Reason.TOR, false))
        assertTrue(ProxyGuard.mayOverride("com.norletia.pro", ProxyGuard.Reason.BROWSER_VPN, true))
        assertTrue(ProxyGuard.mainMustBeClear("com.norletia.pro", false))
        // An input of 15 leaves no extra to keep and 5 keeps 2. With the flag set, the result is
        // null.
        assertEquals(0, TrimPolicy.keepExtra(15, false))
        assertEquals(2, TrimPolicy.keepExtra(5, false))
        assertNull(TrimPolicy.keepExtra(1, true))
    }

    @Test
    fun miniAppsAreKeptAcrossLoads() {
        val ctx = RuntimeEnvironment.getApplication()
        // An empty title is filled from the URL's host, and an ftp: URL is refused with null.
        val app = MiniApps.add(ctx, "", "https://app.example/start")!!
        assertEquals("app.example", app.title)
        assertNull(MiniApps.add(ctx, "x", "ftp://nope"))
        // Reloading from storage shows that the add and the remove were saved, not just held in
        // memory.
        MiniApps.load(ctx)
        assertEquals(listOf(app.id), MiniApps.items.value.map { it.id })
        MiniApps.remove(ctx, app.id)
        MiniApps.load(ctx)
        assertTrue(MiniApps.items.value.isEmpty())
    }

    @Test
    fun pinnedPageShortcutOpensMainActivity() {
        val ctx = RuntimeEnvironment.getApplication()
        val vm = BrowserViewModel(ctx)
        vm.navigateTo("https://app.example/start")
        vm.requestPinShortcut()
        // The pinned shortcut's intent targets MainActivity, with the page URL as its data.
        val intent = ctx.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single().intent!!
        assertEquals("com.norletia.pro.MainActivity", intent.component!!.className)
        assertEquals("https://app.example/start", intent.dataString)
    }
}
