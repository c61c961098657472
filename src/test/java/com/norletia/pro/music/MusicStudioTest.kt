/*
 * Robolectric tests for Pro Studio and DJ settings, the A-B loop, play-count mixes and Browse
 * grouping. The first test sets EQ, boost, surround, a mood and tempo through MusicEngine, then
 * compares the engine state with what MusicPro.load and MusicDj.load read back. The second records
 * plays with MusicStats and feeds counts and last-played times into MusicMixes.mix, then groups a
 * small library by folder and artist.
 */
package com.norletia.pro.music

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MusicStudioTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Tracks get content URIs ending in n, artist A and folder Music/Rock/ unless given otherwise.
     */
    private fun t(n: String, artist: String = "A", rel: String = "Music/Rock/", added: Long = 0) =
        Track("content://media/external/audio/media/$n", "Song $n", artist, relPath = rel, dateAdded = added)

    /** Pro Studio (EQ, booster, surround) and a DJ mood are applied and kept for the next start. */
    @Test fun studioAndDeckSettingsAreAppliedAndKept() {
        MusicEngine.setEq10(ctx, true, List(10) { 30f }, "Custom")
        MusicEngine.setBoostPct(ctx, 50)
        MusicEngine.setSurround(ctx, 99)
        MusicEngine.applyMood(ctx, MusicDj.MOODS.first { it.name == "Bass" })
        MusicEngine.setTempoPitch(ctx, 1.1f, 2f)
        val pro = MusicEngine.state.value.pro
        // applyMood ran after the Custom EQ and the 50 % boost, and the stored values are Deep
        // Bass and 100, so the mood's values replace them.
        assertEquals("Deep Bass", pro.eqName)
        assertEquals(100, pro.boostPct)
        // 99 lies past SURROUND's range, and the stored value is its last index.
        assertEquals(MusicPro.SURROUND.lastIndex, pro.surround)
        assertEquals(pro, MusicPro.load(ctx))
        val dj = MusicDj.load(ctx)
        assertEquals("Bass" to 9, dj.mood to dj.knobs.bass)
        assertEquals(1.1f to 2f, dj.tempo to dj.semis)
        // The A-B loop: a second tap at the same spot clears instead of closing the loop.
        MusicEngine.loopAClear()
        // With nothing playing the position is 0, so the first tap sets A to 0 and the second tap
        // at the same spot clears it to -1.
        MusicEngine.loopTap(); assertEquals(0L, MusicEngine.state.value.loopA)
        MusicEngine.loopTap(); assertEquals(-1L, MusicEngine.state.value.loopA)
    }

    /** Mixes from the play statistics, and the Browse tab's groups. */
    @Test fun mixesAndBrowseGroups() {
        // Track 2 is added latest (9), track 1 next (5), and track 3 has a blank artist and
        // folder.
        val lib = listOf(t("1", added = 5), t("2", "B", "Music/Pop/", 9), t("3", "", ""))
        MusicStats.record(ctx, lib[1].uri); MusicStats.record(ctx, lib[1].uri); MusicStats.record(ctx, lib[0].uri)
        val now = System.currentTimeMillis()
        // Track 2 has two plays and track 1 one; track 3, never played, is left out.
        assertEquals(listOf("2", "1"), MusicMixes.mix(MusicMixes.Mix.MOST_PLAYED, lib, MusicStats.counts(ctx), emptySet(), emptyMap(), now).map { it.uri.takeLast(1) })
        // Newest first by dateAdded: 9, then 5, then 0.
        assertEquals(listOf("2", "1", "3"), MusicMixes.mix(MusicMixes.Mix.RECENTLY_ADDED, lib, emptyMap(), emptySet(), emptyMap(), now).map { it.uri.takeLast(1) })
        // 86,400,000 ms is one day, so track 1 was last played 40 days ago. Track 2 played just
        // now and track 3 has no play time, so only track 1 counts as forgotten.
        assertEquals(listOf("1"), MusicMixes.mix(MusicMixes.Mix.FORGOTTEN, lib, emptyMap(), emptySet(),
            mapOf(lib[0].uri to now - 40L * 86_400_000L, lib[1].uri to now), now).map { it.uri.takeLast(1) })
        // Folder names drop the trailing slash, are sorted, and a blank path falls into Other.
        assertEquals(listOf("Music/Pop", "Music/Rock", "Other"), MusicGroups.group(MusicGroups.Kind.FOLDER, lib).map { it.name })
        assertEquals(listOf("A", "B", "Unknown artist"), MusicGroups.group(MusicGroups.Kind.ARTIST, lib).map { it.name })
        assertEquals("Rock", MusicGroups.shortName(MusicGroups.Kind.FOLDER, "Music/Rock"))
    }
}
