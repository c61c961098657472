/*
 * Tests the radio data layer without the screen: choosing a state filter and loading stations, the
 * per-search cache, favourites, and handing a station to MusicEngine. Station values come from st.
 * cache writes a list under the preference key this test expects Radio.load to fall back to when
 * the directory has nothing.
 */
package com.norletia.pro.radio

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.norletia.pro.music.MusicEngine
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
@Config(application = Application::class)
class RadioTest {
    /**
     * A getter, so each use fetches Robolectric's current application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun st(id: String, state: String, cc: String, br: Int, clicks: Int) = Radio.Station(
        id, "Station $id", "http://stream.example/$id", null, listOf("news"),
        "Country", cc, state, "bengali", 0, clicks, br, "MP3",
    )

    private fun cache(f: Radio.Filter, list: List<Radio.Station>) {
        val arr = JSONArray().also { a -> list.forEach { a.put(Radio.toJson(it)) } }
        ctx.getSharedPreferences("norletia_radio", Context.MODE_PRIVATE).edit()
            .putString("cache_" + Radio.searchPath(f, 0, 0).hashCode(), arr.toString()).commit()
    }

    /** Against the radio-browser stand-in (stubs/data/radio-browser/stations.json). */
    @Test fun stateChoiceSearchesTheDirectory() {
        val filter = mutableStateOf(Radio.Filter(minBitrate = 96))
        val pick = mutableStateOf<Pick?>(Pick.STATE)
        // PickOptionAction returns an action; running it closes the picker (pick becomes null) and
        // sets the country code to IN.
        PickOptionAction(Pick.STATE, "West Bengal", filter, pick)()
        assertNull(pick.value)
        assertEquals("IN", filter.value.countryCode)
        val (list, fromCache) = runBlocking { Radio.load(ctx, filter.value) }
        // fromCache is false, so the three stations came from the directory, in that order.
        assertFalse(fromCache)
        assertEquals(listOf("Radio Mirchi Kolkata", "Akashvani Kolkata", "Rabindra Sangeet Radio"), list.map { it.name })
        // A search the directory has nothing for answers the list cached for it; online only never does.
        val none = Radio.Filter(query = "Nowhere FM")
        cache(none, listOf(st("c", "Delhi", "IN", 128, 9)))
        // The directory has nothing for this query, so load answers the cached station c and flags
        // fromCache as true.
        assertEquals(listOf("c") to true, runBlocking { Radio.load(ctx, none) }.let { (l, c) -> l.map { it.id } to c })
        // With onlineOnly set, the cache is skipped and the result is empty.
        assertEquals(emptyList<Radio.Station>(), runBlocking { Radio.load(ctx, none.copy(onlineOnly = true)) }.first)
    }

    @Test fun favouriteIsKeptAndListed() {
        val s = st("fav", "Assam", "IN", 128, 1)
        // ToggleFavourite returns an action: the first run adds the station, and the second run at
        // the end removes it.
        ToggleFavourite(ctx, s)()
        assertTrue(Radio.favourites.value.any { it.id == "fav" })
        val saved = ctx.getSharedPreferences("norletia_radio", Context.MODE_PRIVATE).getString("favs", "")!!
        // Favourites are stored under favs in a form that Radio.parse reads back.
        assertEquals(listOf("fav"), Radio.parse(saved).map { it.id })
        val filter = mutableStateOf(Radio.Filter())
        // Switches the filter to favourites; load then returns only the saved station.
        FavouritesToggle(filter)()
        assertEquals(listOf("fav"), runBlocking { Radio.load(ctx, filter.value) }.first.map { it.id })
        ToggleFavourite(ctx, s)()
        assertTrue(Radio.favourites.value.none { it.id == "fav" })
    }

    @Test fun playedStationReachesTheEngineAndRecents() {
        val s = st("p", "Delhi", "IN", 128, 1)
        // resolve gives null for this station, so the play call below passes s.url itself.
        runBlocking { assertNull(Radio.resolve(s)) }
        MusicEngine.playRadioStation(ctx, s, s.url, false, listOf(s))
        val music = MusicEngine.state.value
        // The engine's current queue item carries the stream URL.
        assertEquals(s.url, music.queue[music.index].uri)
        // RadioPlayback maps the stream URL back to its station.
        assertEquals("p", RadioPlayback.current.getValue(s.url)?.id)
        // Playing also puts the station at the head of the recents list.
        assertEquals("p", Radio.recents.value.first().id)
    }
}
