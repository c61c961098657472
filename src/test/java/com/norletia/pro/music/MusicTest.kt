/*
 * Robolectric tests for queue arithmetic, the sleep timer, play counts, lyric parsing and ID3
 * sizes, playlist matching, and the menu entry into MusicActivity. Most call the helpers directly.
 * The last starts the activity from the menu intent and collects every text in its merged Compose
 * semantics.
 */
package com.norletia.pro.music

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MusicTest {
    private fun t(n: String) = Track("content://media/external/audio/media/$n", "Song $n", "Artist")

    @Test fun queueNextMoveRemove() {
        val q = listOf(t("1"), t("2"), t("3"))
        // Inserted right after the playing index 0, so it lands at position 1.
        val n = MusicQueueOps.playNext(q, 0, t("9"))
        assertEquals(listOf("1", "9", "2", "3"), n.queue.map { it.uri.substringAfterLast('/') })
        val m = MusicQueueOps.move(q, 0, 0, 2)
        assertEquals(2, m.index)
        // Removing an item ahead of the playing one shifts the index down from 2 to 1.
        val r = MusicQueueOps.remove(q, 2, 0)
        assertEquals(1, r.index)
    }

    @Test fun sleepTimerSetsAndCancels() {
        MusicEngine.setSleepTimer(30)
        val at = MusicEngine.state.value.sleepAtMs
        // The window allows for time passing between the call and this check.
        assertTrue(at - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        MusicEngine.setSleepTimer(0)
        assertEquals(0L, MusicEngine.state.value.sleepAtMs)
    }

    @Test fun statsCountPlays() {
        val ctx = RuntimeEnvironment.getApplication()
        MusicStats.record(ctx, "a"); MusicStats.record(ctx, "a"); MusicStats.record(ctx, "b")
        assertEquals(mapOf("a" to 2, "b" to 1), MusicStats.counts(ctx))
        assertTrue(MusicStats.lastPlayed(ctx).getValue("a") > 0)
    }

    @Test fun lyricsLrcAndId3() {
        // The [ar:X] tag is not a timed line. The rest are sorted by time: [00:05] is 5,000 ms,
        // [00:12.50] is 12,500 ms and [01:00.123] is 60,123 ms.
        val lines = Lyrics.parse("[ar:X]\n[00:12.50]Hello\n[00:05]First\n[01:00.123]Last")
        assertEquals(listOf(5_000L, 12_500L, 60_123L), lines.map { it.atMs })
        // At 13,000 ms the line in effect is the one at 12,500 ms, index 1.
        assertEquals(1, Lyrics.current(lines, 13_000))
        val hdr = byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0, 0, 0, 1, 0)
        // The size bytes 0,0,1,0 hold seven bits each, which makes 128. Adding the 10-byte header
        // gives the full tag length.
        assertEquals(128 + 10, Lyrics.id3Length(hdr))
    }

    @Test fun playlistResolvesLibraryAndStreams() {
        // Saved playlists use the JSON keys the first commit blanked, so only the matching is checked.
        val pl = Playlist("Road", listOf(PlEntry(t("1").uri), PlEntry("content://gone"), PlEntry("http://radio.example/x")))
        val (tracks, ents) = Playlists.resolve(pl, listOf(t("1")))
        assertEquals(listOf(t("1").uri, "http://radio.example/x"), tracks.map { it.uri })
        assertEquals(2, ents.size)
    }

    @Test fun playlistPlaysFromTheChosenEntryPastAMissingOne() {
        val ctx = RuntimeEnvironment.getApplication()
        val pl = Playlist("Road", listOf(PlEntry(t("1").uri), PlEntry("content://gone"), PlEntry(t("2").uri), PlEntry(t("3").uri)))
        // Index 2 counts the playlist's own entries, including the missing one, so it points at
        // t("2") rather than the third resolved track.
        Playlists.play(ctx, pl, listOf(t("1"), t("2"), t("3")), 2)
        assertEquals(t("2").uri, MusicEngine.state.value.current?.uri)
        MusicEngine.stop(ctx)
    }

    @Test fun menuOpensMusicProLibrary() {
        val ctx = RuntimeEnvironment.getApplication()
        MusicActivity.start(ctx, fromMenu = true)
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(MusicActivity::class.java.name, i.component!!.className)
        val act = Robolectric.buildActivity(MusicActivity::class.java, i).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is ViewRootForTest) v.semanticsOwner.getAllSemanticsNodes(true).forEach { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text } }
            if (v is ViewGroup) for (k in 0 until v.childCount) walk(v.getChildAt(k))
        }
        // Walks every view under the decor, reading merged semantics from each Compose root.
        walk(act.window.decorView)
        assertTrue(texts.toString(), texts.any { it.contains("Music Pro") })
    }
}
