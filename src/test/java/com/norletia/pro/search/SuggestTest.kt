/*
 * Tests suggestion building at two levels: the local, parse and merge helpers on fixed input, and
 * the whole omnibox path through the view model, polled by stepping the main looper.
 */
package com.norletia.pro.search

import android.os.Looper
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.updateAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class SuggestTest {
    /** Bookmarks and history come first, then the remote phrases that are new. */
    @Test fun localMatchesThenRemotePhrases() {
        val local = Suggest.local("ex", history = listOf("Example docs" to "https://docs.example/"),
            bookmarks = listOf("" to "https://example.com/"))
        // The bookmark matches through its URL despite an empty title, and it is listed before the
        // history match.
        assertEquals(listOf(Suggest.Kind.BOOKMARK, Suggest.Kind.HISTORY), local.map { it.kind })
        val remote = Suggest.parseGoogle("""["ex",["ex","example","https://example.com/"]]""")
        val merged = Suggest.merge("ex", local, remote)
        // Local entries stay first. The remote "ex" and the URL equal to the bookmark do not
        // reappear, which leaves only "example" added.
        assertEquals(listOf("https://example.com/", "Example docs", "example"), merged.map { it.text })
        assertEquals(listOf("a b"), Suggest.parseDdg("""[{"phrase":"a b"}]"""))
    }

    /** Typing in a new tab's omnibox lists the suggestion server's phrases for the typed prefix. */
    @Test fun omniboxListsTheServersPhrases() {
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        // Polls for up to 10 s of wall time, running 200 ms of looper time and sleeping 20 ms per
        // round. It returns silently on timeout and leaves the failure to the assertion.
        fun until(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) }
        }
        // The last session's tabs come back first (they would set the omnibox text).
        until { vm.state.value.tabsRestored || vm.state.value.crashRecoveryPrompt }
        vm.newTab()
        vm.updateAddress("weather")
        until { vm.state.value.suggestions.any { it.kind == Suggest.Kind.QUERY } }
        // The expected phrases are fixed in content and order, so they must match the server's
        // answer for "weather" exactly.
        assertEquals(listOf("weather today", "weather tomorrow", "weather in mumbai", "weather radar"),
            vm.state.value.suggestions.filter { it.kind == Suggest.Kind.QUERY }.map { it.text })
    }
}
