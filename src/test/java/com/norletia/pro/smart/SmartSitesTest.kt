/*
 * Covers two features that follow the user's browsing. SiteWatch starts with visit history seeded
 * in its preferences. It treats a host opened on three days as frequent, then fetches that host's
 * page and adds a note for any link title not seen before. SmartPopouts answers an omnibox search
 * with site picks for its topic, and marks a pick as remembered once it has been opened.
 */
package com.norletia.pro.smart

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.submitAddressOrSearch
import com.norletia.pro.search.PersonalSuggest
import com.norletia.pro.search.Suggest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class SmartSitesTest {

    @Test
    fun aSiteOpenedOnThreeDaysIsWatchedAndItsNewPostRingsTheBell() {
        val app = RuntimeEnvironment.getApplication()
        val seen = listOf("Council approves the new riverside park", "Weekend market returns to the old square")
        // page is a var that the handler reads on each request, so appending to it changes what
        // the server serves.
        var page = seen.joinToString("") { "<a href=/x>$it</a>" }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x -> val b = page.toByteArray(); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/news"
            // Opened on the two days before and checked then; today's visit makes the third day.
            val day = System.currentTimeMillis() / 86_400_000L
            app.getSharedPreferences("site_watch", 0).edit()
                .putString("visits", JSONObject().put("127.0.0.1", JSONObject().put("d", JSONArray(listOf(day - 2, day - 1))).put("u", url).put("n", 2)).toString())
                .putString("state", JSONObject().put("127.0.0.1", JSONObject().put("t", 0).put("l", JSONArray(seen))).toString())
                .commit()
            SiteWatch.visit(app, "https://quiet.example/", incognito = true, tor = false) // private visits are never kept
            SiteWatch.visit(app, url, incognito = false, tor = false)
            // Only the host seen on three days counts as frequent, and it is paired with its URL.
            assertEquals(listOf("127.0.0.1" to url), SiteWatch.frequent(app))

            page += "<a href=/y>Library opens a new reading room downtown</a>"
            SiteWatch.check(app)
            // The check completes later, so this polls up to 250 times with 20 ms sleeps, about
            // five seconds, idling the main looper between waits.
            repeat(250) { if (SiteWatch.notes.isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
            // Only the appended title is new, so the note names it and nothing else.
            assertEquals("New on 127.0.0.1: Library opens a new reading room downtown", SiteWatch.notes.single().subject)
            assertEquals(1, SiteWatch.unread())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun anOmniboxSearchPopsSitesForItsTopicAndTheOneOpenedIsRemembered() {
        val app = RuntimeEnvironment.getApplication()
        val vm = BrowserViewModel(app)
        vm.submitAddressOrSearch("cheap laptop deals")
        val shown = SmartPopouts.shown.value!!
        assertEquals("Shopping", shown.topic)
        val pick = shown.picks.first()
        SmartPopouts.opened(app, pick, incognito = false)
        // Opening a pick clears the shown picks.
        assertNull(SmartPopouts.shown.value)
        vm.submitAddressOrSearch("laptop price")
        // A second search on the same topic shows the opened site marked as remembered.
        assertTrue(SmartPopouts.shown.value!!.picks.single { it.site == pick.site }.remembered)
        listOf("cheap laptop deals", "laptop price").forEach { PersonalSuggest.remove(Suggest.Item(it, Suggest.Kind.PAST)) }   // the searches were recorded
    }
}
