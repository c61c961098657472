/*
 * Drives the Compose Live TV screen in a plain activity. It waits for the channel count, types a
 * search, stars a channel, then taps it and checks that the player starts with the session's first
 * stream while the other streams stay in LivePlayback.current. Text is read and clicks are sent
 * through the semantics nodes of every window. Between checks, settle pumps the main looper and
 * forces layout.
 */
package com.norletia.pro.livetv

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.media.MediaPlayerActivity
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Live TV window (the menu's "Live TV" flag) over the iptv-org stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveTvWindowTest {
    /**
     * Joins the node's text parts, so a node that merges several texts reads as "a, b"; gives null
     * when the node has no text.
     */
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString()
    private fun texts() = windowSemanticsNodes().mapNotNull(::text)
    /** A clickable row merges its texts: "BBC News, 🇬🇧 United Kingdom · …". */
    private fun shows(t: String) = texts().any { it == t || it.startsWith("$t, ") }
    /**
     * Takes the first node whose text equals t, or starts with it as a merged row, then walks up
     * its parents to the nearest one with a click action and calls it. Throws if no node matches.
     */
    private fun tap(t: String) = windowSemanticsNodes().first { text(it) == t || text(it)?.startsWith("$t, ") == true }
        .let { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config } }.config[SemanticsActions.OnClick].action!!()
    /** Robolectric draws nothing, so Compose's layout (run from draw) is asked for, as the compose test rule does. */
    private fun settle(until: () -> Boolean) {
        // Stops quietly after 300 rounds, about 6 s of real sleep and 15 s of looper time, and
        // leaves the next assertion to fail.
        repeat(300) {
            if (!until()) {
                Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // Measure and layout run on every Compose root in each window's view tree, since a
                // sheet or dialog may sit in its own window.
                fun lay(v: View) { if (v is ViewRootForTest) v.measureAndLayoutForTest(); if (v is ViewGroup) for (i in 0 until v.childCount) lay(v.getChildAt(i)) }
                WindowManagerGlobal.getInstance().windowViews.forEach(::lay)
            }
        }
    }

    @Test
    fun windowLoadsSearchesFavouritesAndPlaysWithTheOtherStreamsAsFallback() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { LiveTvScreen(onDismiss = {}, safeMode = false) }
        settle { texts().any { it.endsWith(" channels") } }
        val status = { texts().first { it.endsWith(" channels") } }
        val all = status()
        // Types "bbc" through the SetText action of the first editable node found.
        windowSemanticsNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("bbc"))
        // The count may also change as liveness checks finish: wait for the search itself.
        settle { shows("BBC News") && !shows("Al Jazeera English") && texts().any { it.endsWith(" channels") } }
        // "shown of matching": liveness checks move the first number, the search moves the second.
        val matching = { st: String -> st.substringAfter(" of ").substringBefore(" ").toInt() }
        assertTrue(texts().toString(), shows("BBC News") && matching(status()) < matching(all))
        // Taps the first empty star on screen; the favourites check below expects it to belong to
        // the BBC News row.
        tap("☆")
        settle { "★" in texts() }
        assertEquals(setOf("BBCNews.uk"), LiveTv.favourites.value)
        tap("BBC News")
        val started = shadowOf(act).nextStartedActivity
        assertEquals(MediaPlayerActivity::class.java.name, started.component?.className)
        val session = LivePlayback.current!!
        assertEquals(session.streams.first().url, started.getStringExtra(MediaPlayerActivity.EXTRA_URL))
        // Both ids are read from the ch= part of each stream URL, so the session holds BBC News
        // and its HD stream as fallbacks.
        assertEquals(setOf("BBCNews.uk", "BBCNews.uk-hd"), session.streams.map { it.url.substringAfter("ch=") }.toSet())
    }
}
