/*
 * A Robolectric test that drives MusicActivity's Tools screen through its Compose semantics. It
 * edits a tag and saves it, checking the single update the shadow resolver records. It plays a
 * radio URL and waits for it to become the current track, then opens car mode and closes it. The
 * helpers settle the looper and re-lay out every Compose root before each lookup. The engine is
 * stopped in finally, so a failed step does not leave the shared queue playing.
 */
package com.norletia.pro.music

import android.app.Application
import android.provider.MediaStore.Audio.Media
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MusicToolsScreenTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * The shadow resolver records each insert and update, so the saved tags can be checked.
     */
    private val media get() = shadowOf(ctx.contentResolver)

    /** The Tools screen saves edited tags to the song's MediaStore row, plays a radio URL, and opens car mode, whose close returns. */
    @Test fun toolsScreenTagsRadioAndCarMode() {
        val song = Track("${Media.EXTERNAL_CONTENT_URI}/7", "Old", "Ann", "Alb")
        MusicEngine.playQueue(ctx, listOf(song), 0)
        val act = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        // Five rounds of 100 ms on the main looper, each followed by a layout of every Compose
        // root so semantics match the screen.
        fun settle() = repeat(5) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); roots(act.window.decorView).forEach { it.measureAndLayoutForTest() } }
        fun nodes() = roots(act.window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
        // Matches on either the node's text or its content description.
        fun has(n: SemanticsNode, s: String) = listOfNotNull(n.config.getOrNull(SemanticsProperties.Text), n.config.getOrNull(SemanticsProperties.ContentDescription)).flatten().any { it.toString() == s }
        // Takes the first match and throws if none is shown.
        fun node(s: String) = nodes().first { has(it, s) }
        fun tap(s: String) { node(s).config[SemanticsActions.OnClick].action!!(); settle() }
        fun type(label: String, v: String) { node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(v)); settle() }
        try {
            settle(); tap("Tools")
            type("Title", "New"); tap("Save tags")
            // single() also checks that the save issued exactly one update.
            val up = media.updateStatements.single()
            assertEquals(song.uri to "New", up.uri.toString() to up.contentValues.getAsString(Media.TITLE))
            type("Stream URL (.mp3, .aac, .m3u, shoutcast…)", " https://media.example.com/radio.mp3 "); tap("Play stream")
            // Polls up to 20 settles until the stream becomes the current track.
            repeat(20) { if (MusicEngine.state.value.current?.title != "radio.mp3") settle() }
            // The spaces around the URL do not reach the title, which is the URL's last path
            // segment.
            assertEquals("radio.mp3", MusicEngine.state.value.current?.title)
            tap("Open car mode")
            val car = "NorleTia Music Pro · Car"
            node(car); tap("Close")
            // Car mode's title is gone once Close is tapped, and Tools being found again shows the
            // screen returned.
            assertTrue(nodes().none { has(it, car) })
            node("Tools")
        } finally { MusicEngine.stop(ctx) }
    }

    /**
     * Collects every ViewRootForTest under v, depth first.
     */
    private fun roots(v: View): List<ViewRootForTest> =
        listOfNotNull(v as? ViewRootForTest) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
}
