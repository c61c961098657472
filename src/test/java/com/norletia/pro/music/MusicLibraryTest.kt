/*
 * Robolectric tests for the music screens and engine. An in-memory MediaStore provider feeds
 * MusicActivity's library, which is driven through Compose semantics, while the other tests call
 * MusicNl, Lyrics, MusicEngine and the queue callbacks directly. The helpers advance the main
 * looper and lay out every window root so semantics are current, then read texts or fire click
 * actions by text or test tag. MusicEngine keeps its state between tests, so each test that plays
 * something ends with MusicEngine.stop.
 */
package com.norletia.pro.music

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MusicLibraryTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /** The device's MediaStore audio table, as MusicLibrary.load queries it. */
    class Media : ContentProvider() {
        // The columns carry no types, so each value put through ContentValues is stored as given,
        // and columns left unset read back as null.
        private val db = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE m(_id INTEGER PRIMARY KEY, title, artist, album, " +
            "duration INTEGER, album_id, mime_type, _display_name, relative_path, date_added INTEGER, genre)") }
        override fun onCreate() = true
        // Only the URI, group-by and having are ignored, so the selection, arguments and sort
        // order MusicLibrary sends run as real SQL.
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("m", p, s, a, null, null, o)
        // The new row id is appended to the given URI, so the three inserts below get ids 1, 2 and
        // 3 as their track URIs.
        override fun insert(u: Uri, v: ContentValues?): Uri = ContentUris.withAppendedId(u, db.insert("m", null, v))
        override fun getType(u: Uri): String? = null
        // Deletes and updates change nothing and report zero rows.
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun lay(v: View) { if (v is ViewRootForTest) v.measureAndLayoutForTest(); if (v is ViewGroup) for (i in 0 until v.childCount) lay(v.getChildAt(i)) }
    /**
     * The real sleep gives other threads time to run. The looper then advances 50 ms, and every
     * window WindowManagerGlobal holds is laid out, not only the activity's.
     */
    private fun step() { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); WindowManagerGlobal.getInstance().windowViews.forEach(::lay) }
    private fun texts() = windowSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    /**
     * Polls up to 100 steps of about 60 ms each and returns false instead of throwing, so callers
     * assert on the result.
     */
    private fun see(s: String): Boolean { repeat(100) { if (s in texts()) return true; step() }; return false }
    private fun shown(vararg s: String) = s.map { it in texts() }
    /**
     * Matches an OnClick node by test tag or text and takes the last match, so the node chosen
     * depends on windowSemanticsNodes' order; it throws if nothing matches. Three steps afterwards
     * let the screen recompose.
     */
    private fun click(s: String) {
        windowSemanticsNodes().last { n -> SemanticsActions.OnClick in n.config && (n.config.getOrNull(SemanticsProperties.TestTag) == s ||
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true) }.config[SemanticsActions.OnClick].action!!()
        repeat(3) { step() }
    }

    /** Menu → library: permission prompt, the device's songs in the tabs, voice search, a tap → the mini player. */
    @Test fun libraryTabsVoiceSearchAndMiniPlayer() {
        // Registered under MediaStore.AUTHORITY, so the resolver's audio queries land in the Media
        // table above.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        // Durations work out as 300,000 ms for Alpha, 420,000 ms for Beta (300,000 + 1 × 120,000)
        // and 5,000 ms for Gamma. The date_added values are 9, 8 and 7.
        val uris = listOf("Alpha" to "Music/", "Beta" to "Download/", "Gamma" to "Music/").mapIndexed { i, (t, rel) ->
            ctx.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("title", t); put("artist", "Nina"); put("relative_path", rel); put("date_added", 9 - i)
                put("duration", if (i == 2) 5_000 else 300_000 + i * 120_000) })!!.toString() }
        // Alpha is made a favourite before the activity exists, so the Favourites tab has exactly
        // one song.
        MusicFavorites.toggle(ctx, uris[0])
        MusicActivity.start(ctx, fromMenu = true)
        val ctl = Robolectric.buildActivity(MusicActivity::class.java, shadowOf(ctx).nextStartedActivity).setup()
        val act = ctl.get()
        assertTrue(see("Allow access to your music to see your songs."))
        // The screen requests the permission first; granting it in the shadow and then delivering
        // a result of 0 (PERMISSION_GRANTED) lets the library load.
        val req = shadowOf(act).lastRequestedPermission
        shadowOf(ctx).grantPermissions(*req.requestedPermissions)
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(0))
        assertTrue(see("Beta"))
        assertEquals(listOf(true, false), shown("Alpha", "Gamma")) // clips under 10 s are left out
        click("Favourites"); assertEquals(listOf(true, false), shown("Alpha", "Beta"))
        // Only Beta has relative_path Download/.
        click("Downloads"); assertEquals(listOf(false, true), shown("Alpha", "Beta"))
        // The Favourites mix counts one song, Alpha.
        click("Mixes"); click("mix_FAVOURITES"); assertTrue(see("Favourites · 1 songs"))
        // The folder group's tag is group_Download, so the trailing slash of Download/ is not part
        // of the name.
        click("Browse"); click("group_Download"); assertEquals(listOf(false, true), shown("Alpha", "Beta"))
        // This control starts an activity for a result. The next line answers it as a speech
        // recognizer would, with "long songs" in EXTRA_RESULTS.
        click("All songs"); click("\uD83C\uDFA4")
        shadowOf(act).receiveResult(shadowOf(act).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("long songs")))
        repeat(3) { step() }
        // Alpha runs 5 minutes and Beta 7.
        assertEquals(listOf(false, true), shown("Alpha", "Beta")) // "long" is over 6 minutes
        click("Beta")
        // The tap queues and plays Beta, and the engine's current URI is the one insert returned
        // for it.
        assertEquals(uris[1], MusicEngine.state.value.current?.uri)
        assertEquals(2, texts().count { it == "Beta" }) // the row and the mini player
        MusicEngine.stop(ctx)
        // The activity is taken through its lifecycle, so nothing it holds stays alive into later
        // tests.
        ctl.pause().stop().destroy()
    }

    /** Natural-language search rules (MusicNl). */
    @Test fun naturalLanguageRules() {
        // Rain runs 10 minutes, Sun 2 minutes and sits in Download/, and Moon has no duration. The
        // favourites set holds only u3, which is Moon.
        val l = listOf(Track("u1", "Rain", "Tame Impala", "Currents", 600_000), Track("u2", "Sun", "Nina", "Blue", 120_000, relPath = "Download/"),
            Track("u3", "Moon", "Nina"))
        // Each result becomes the first letters of the matching titles, kept in list order.
        fun f(q: String) = MusicNl.filter(l, q, setOf("u3")).joinToString("") { it.title.take(1) }
        // Rain, at 10 minutes, is the only track over 8.
        assertEquals("R", f("songs longer than 8 minutes"))
        assertEquals("S", f("shorter than 3 min")) // an unknown length is not short
        assertEquals("S", f("play downloaded songs"))
        assertEquals("M", f("my favourites"))
        // The lower-case "nina" matches artist Nina on both Sun and Moon.
        assertEquals("SM", f("songs by nina"))
        // Both conditions must hold: Moon is by Nina but has no album Blue.
        assertEquals("S", f("by nina from blue"))
        assertEquals("S", f("songs from album blue"))
        assertEquals("", f("from nowhere")) // no such album: its words must match as terms
        // "play", "some" and "songs" add no condition, so all three come back in list order.
        assertEquals("RSM", f("play some songs"))
    }

    /** Now playing, as its controls call the engine, on a real MP3 carrying synced lyrics (ID3 USLT). */
    @Test fun nowPlayingControlsAndLyrics() {
        // Following the ID3 USLT layout, this holds an encoding byte, a language, an empty
        // descriptor ended by 0, and the LRC text.
        val lrc = byteArrayOf(0) + "eng".toByteArray() + 0 + "[00:01]One\n[00:02.5]Two".toByteArray()
        // Frame header: the ID, a four-byte size with the length in the last byte, then two flag
        // bytes.
        val frame = "USLT".toByteArray() + byteArrayOf(0, 0, 0, lrc.size.toByte(), 0, 0) + lrc
        val f = File(ctx.cacheDir, "song.mp3")
        // Tag header: "ID3", version 3.0, flags, then a four-byte size holding seven bits per
        // byte, which is why each size here must stay below 128. The audio after the tag is the
        // stub MP3 found under stubs.dir.
        f.writeBytes("ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, 0, frame.size.toByte()) + frame +
            File(System.getProperty("stubs.dir"), "media/radio.mp3").readBytes())
        val t = Track(Uri.fromFile(f).toString(), "Song", "Artist", durationMs = 3_000)
        // [00:01] is 1,000 ms and [00:02.5] is 2,500 ms.
        assertEquals(listOf(1_000L to "One", 2_500L to "Two"), Lyrics.load(ctx, t).map { it.atMs to it.text })
        // The DJ tempo before the test is kept and handed back to setSpeed at the end.
        val tempo = MusicEngine.state.value.dj.tempo
        MusicEngine.playQueue(ctx, listOf(t), 0)
        MusicEngine.seekTo(1_500); assertEquals(1_500L, MusicEngine.position())
        // A negative seek lands at 0.
        MusicEngine.seekTo(-5); assertEquals(0L, MusicEngine.position())
        MusicEngine.setShuffle(true); assertTrue(MusicEngine.state.value.shuffle)
        // Three calls step ALL, ONE and then OFF, ending where repeat began.
        assertEquals(listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF),
            List(3) { MusicEngine.cycleRepeat(); MusicEngine.state.value.repeat })
        MusicEngine.setSpeed(1.25f); assertEquals(1.25f, MusicEngine.state.value.speed)
        // 3.0 is held to 2.0.
        MusicEngine.setSpeed(3f); assertEquals(2f, MusicEngine.state.value.speed)
        MusicEngine.setSleepTimer(5)
        // Moving the looper clock five minutes fires the timer. It clears sleepAtMs and stops
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(0L, MusicEngine.state.value.sleepAtMs)
        assertEquals(false, MusicEngine.playerOrNull()!!.playWhenReady)
        MusicEngine.setShuffle(false); MusicEngine.setSpeed(tempo); MusicEngine.stop(ctx)
    }

    /** Queue sheet and track actions sheet, through the callbacks they hold. */
    @Test fun queueSheetAndTrackActions() {
        // The four tracks are titled a to d.
        val (a, b, c, d) = "abcd".map { Track("file:///sdcard/Music/$it.mp3", "$it", "X") }
        var dismissed = 0
        fun q() = MusicEngine.state.value.queue.joinToString("") { it.title }
        MusicEngine.playQueue(ctx, listOf(a, b), 0)
        PlayNextAction(ctx, c) { dismissed++ }()
        AddToQueueAction(ctx, d) { dismissed++ }()
        // c goes right after the playing a, and d goes to the end, giving "acbd". Each action
        // calls its dismiss callback once.
        assertEquals("acbd" to 2, q() to dismissed)
        // Removes index 1 (c), leaving "abd". Jumping to index 2 then plays d.
        QueueSheetRemove(1)()
        QueueSheetJump(2)()
        assertEquals("abd" to "d", q() to MusicEngine.state.value.current?.title)
        MusicEngine.moveInQueue(2, 0) // dragging the playing row to the top
        // The playing index follows the moved row from 2 to 0.
        assertEquals("dab" to 0, q() to MusicEngine.state.value.index)
        MusicEngine.stop(ctx)
    }
}
