package com.norletia.pro.music

import android.app.Application
import android.media.AudioManager
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MusicToolsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val media get() = shadowOf(ctx.contentResolver)
    private fun row(n: Int) = Uri.parse("${Media.EXTERNAL_CONTENT_URI}/$n")

    /** The cutter copies the chosen part of an MP3 into a new Ringtones row marked as a ringtone. */
    @Test fun ringtoneCutterSavesTheClip() {
        val src = File(System.getProperty("stubs.dir"), "media/radio.mp3").readBytes()
        val f = File(ctx.cacheDir, "song.mp3").apply { writeBytes(src) }
        val out = ByteArrayOutputStream().also { media.registerOutputStream(row(1), it) }
        assertEquals(row(1), RingtoneCutter.cut(ctx, Uri.fromFile(f), "audio/mpeg", 10_000, 2_000, 5_000, "Clip"))
        assertEquals(src.copyOfRange(src.size * 2 / 10, src.size * 5 / 10).toList(), out.toByteArray().toList())
        val cv = media.insertStatements.single().contentValues
        assertEquals(listOf(1, "Ringtones", "Clip.mp3"), listOf(Media.IS_RINGTONE, Media.RELATIVE_PATH, Media.DISPLAY_NAME).map { cv.get(it) })
    }

    /** The recorder writes into a pending MediaStore row and publishes it on stop. */
    @Test fun recorderStartsAndStops() {
        assertTrue(AudioRecorderTool.start(ctx) && AudioRecorderTool.active)
        assertEquals(row(1), AudioRecorderTool.stop(ctx))
        assertFalse(AudioRecorderTool.active)
        assertEquals("Music/NorleTia Recordings", media.insertStatements.single().contentValues.getAsString(Media.RELATIVE_PATH))
        assertEquals(0, media.updateStatements.single().contentValues.getAsInteger(Media.IS_PENDING))
    }

    /** A picked .pls is matched against the library (files by name, streams kept) and exports as M3U. */
    @Test fun playlistImportAndExport() {
        val lib = listOf(Track(row(1).toString(), "Song One", "Ann", durationMs = 61_000))
        val f = File(ctx.cacheDir, "Road.pls").apply { writeText("[playlist]\nFile1=/sdcard/Music/Song One.mp3\nFile2=http://radio.test/live\nTitle2=Live\nFile3=/x/gone.mp3\n") }
        runBlocking { PlaylistImportAction(Uri.fromFile(f), ctx, lib, mutableStateOf(emptyList()))(this) }
        assertEquals("Imported \"Road\": 2 tracks matched", ShadowToast.getTextOfLatestToast())
        val m3u = Playlists.toM3u(Playlist("Road", listOf(PlEntry(lib[0].uri), PlEntry("http://radio.test/live", "Live"))), lib)
        assertTrue(m3u, m3u.contains("#EXTINF:61,Ann - Song One\n${lib[0].uri}\n#EXTINF:0, - Live\nhttp://radio.test/live\n"))
    }

    /** Cleanup groups duplicates (same title/artist, 3 s bucket) and lists blank or unknown tags. */
    @Test fun libraryCleanupFindsDuplicatesAndMissingTags() {
        fun t(n: Int, title: String, artist: String, ms: Long, album: String = "B") = Track("u$n", title, artist, album, ms)
        val lib = listOf(t(1, "Song", "Ann", 60_000), t(2, " song ", "ANN", 61_000), t(3, "Song", "Ann", 63_000), t(4, "X", "<unknown>", 0), t(5, "Y", "Z", 0, ""))
        assertEquals(listOf(listOf("u1", "u2")), LibraryCare.duplicates(lib).map { g -> g.map { it.uri } })
        assertEquals(listOf("u4", "u5"), LibraryCare.missingTags(lib).map { it.uri })
    }

    /** Healing covers asks the iTunes search (stubs) by artist and title; a track it doesn't know keeps no cover. */
    @Test fun cleanupHealsAMissingCover() {
        val lib = listOf(Track("u1", "Harbour Lights", "The Lanterns"), Track("u2", "Unheard Tune", "Nobody"))
        assertEquals(listOf("u2"), LocalMetadata.heal(ctx, lib).map { it.uri })
        assertEquals("https://is1-ssl.mzstatic.com/image/thumb/Music/low-tide/600x600bb.jpg", LibraryCare.coverOverride(ctx, "u1"))
    }

    /** Loud listening is counted and nudged once a day; adaptive volume maps the room's level to a volume. */
    @Test fun hearingGuardAndAdaptiveVolume() {
        val am = ctx.getSystemService(AudioManager::class.java)!!
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        assertTrue(HearingGuard.tick(ctx, 60 * 60_000L)!!.startsWith("Hearing protection: 60 min"))
        assertNull(HearingGuard.tick(ctx, 60_000L))
        assertEquals(61, HearingGuard.minutesToday(ctx))
        assertFalse(AdaptiveVolume.start(ctx))
        shadowOf(ctx).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        assertTrue(AdaptiveVolume.start(ctx) && AdaptiveVolume.running); AdaptiveVolume.stop()
        assertEquals(listOf(6, 9, 13), listOf(30f, 60f, 100f).map { AdaptiveVolume.targetVolume(it, 15) })
    }

    /** Bookmarks are kept per song, sorted by time, removed by their time; a noise plays until stopped. */
    @Test fun bookmarksAndNoise() {
        SongMarks.add(ctx, "u", 83, "Chorus"); SongMarks.add(ctx, "u", 5, "Intro")
        assertEquals(listOf(5_000L, 83_000L), SongMarks.get(ctx, "u").map { it.ms })
        SongMarks.remove(ctx, "u", 5_000)
        assertEquals(listOf("Chorus"), SongMarks.get(ctx, "u").map { it.note })
        SoundGen.start(SoundGen.SCAPES.getValue("pink"))
        assertEquals("pink", SoundGen.current)
        SoundGen.stop(); assertEquals("", SoundGen.current)
    }
}
