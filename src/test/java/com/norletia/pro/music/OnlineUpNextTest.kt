/*
 * Robolectric tests for the online "Up next" list. The first opens the Dailymotion session from
 * OnlineWeb and reports a playing video through the page's JavaScript bridge. It then waits for
 * related titles in MusicActivity's Compose tree, taps one, and checks that the same WebView loads
 * its URL. The second calls OnlineProviders.upNext directly for two videos that have no related
 * entries. The session and the cached related list are cleared in finally, so later tests start
 * without them.
 */
package com.norletia.pro.music

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.media.AudioFocusHub
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnlineUpNextTest {
    /** A Dailymotion video playing in the online session fills "Up next" from the stand-in; a tap opens it there. */
    @Test fun dailymotionPlayingShowsRelatedAndTapOpensIt() {
        val act = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        val root = act.window.decorView
        // Each Compose root is measured and laid out before its merged semantics are read.
        fun nodes(v: View): List<SemanticsNode> = (if (v is ViewRootForTest) v.measureAndLayoutForTest().let { v.semanticsOwner.getAllSemanticsNodes(true) } else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { nodes(v.getChildAt(it)) } else emptyList())
        fun texts() = nodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        // Up to 150 rounds of a 20 ms real sleep and 50 ms of looper time; once until() holds, the
        // remaining rounds do nothing.
        fun settle(until: () -> Boolean) = repeat(150) { if (!until()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } }
        try {
            // The session the Online tab's Dailymotion tile opens; its page reports through the injected bridge.
            val wv = OnlineWeb.obtain(act, ONLINE_PLATFORMS.first { it.name == "Dailymotion" })
            // The interface object registered under the name "NxTOnline" on the session's WebView.
            val bridge = shadowOf(wv).getJavascriptInterface("NxTOnline")
            // Reflection reaches report, whose class is not typed here. It is called with true,
            // two texts and the video URL.
            bridge.javaClass.getMethod("report", Boolean::class.java, String::class.java, String::class.java, String::class.java)
                .apply { isAccessible = true }
                .invoke(bridge, true, "Monsoon Raga Live in Kolkata", "Eastern Strings", "https://www.dailymotion.com/video/x8a1b2c")
            // Waits until a related title has been drawn.
            settle { "Morning Raga Bhairav" in texts() }
            // Reporting playback gives the online session the audio focus.
            assertEquals("online", AudioFocusHub.owner.value)
            val shown = texts()
            assertTrue(shown.toString(), shown.containsAll(listOf("Up next · like this song", "Sitar Evening Session", "Morning Raga Bhairav")))
            assertFalse(shown.toString(), "Late Night Live Raga (uncut)" in shown)
            nodes(root).first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Morning Raga Bhairav" } == true }
                .config[SemanticsActions.OnClick].action!!()
            shadowOf(Looper.getMainLooper()).idle()
            // The tap loads the chosen video's URL into the same WebView, not a new one.
            assertEquals("https://www.dailymotion.com/video/x8e5f6g", shadowOf(wv).lastLoadedUrl)
        } finally {
            // The related list is cached under "dm:" plus the reported video's id, so it is
            // forgotten here along with the session.
            OnlineWeb.stop(); YtRelated.forget("dm:x8a1b2c")
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** With no related videos (none sharing a tag, or an unknown id) up next falls back to a search, without the video itself. */
    @Test fun noRelatedFallsBackToSearch() {
        // Arguments are the provider, a video id, a title, a second text and a language. Each call
        // returns one fallback result whose id differs from the video asked about.
        assertEquals(listOf("x8m1n2o"), OnlineProviders.upNext(DailymotionProvider, "x8j9k0l", "Harbour Lights", "Coastline", "en").map { it.id })
        assertEquals(listOf("x8p3q4r"), OnlineProviders.upNext(DailymotionProvider, "x0gone0", "City Bulletin", "", "en").map { it.id })
    }
}
