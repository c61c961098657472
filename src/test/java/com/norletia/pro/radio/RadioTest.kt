package com.norletia.pro.radio

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.norletia.pro.music.MusicEngine
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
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
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun st(id: String, state: String, cc: String, br: Int, clicks: Int) = Radio.Station(
        id, "Station $id", "http://stream.example/$id", null, listOf("news"),
        "Country", cc, state, "bengali", 0, clicks, br, "MP3",
    )

    /** The directory is unreachable here, so load answers the cached list for the same filter. */
    private fun cache(f: Radio.Filter, list: List<Radio.Station>) {
        val arr = JSONArray().also { a -> list.forEach { a.put(Radio.toJson(it)) } }
        ctx.getSharedPreferences("norletia_radio", Context.MODE_PRIVATE).edit()
            .putString("cache_" + Radio.searchPath(f, 0, 0).hashCode(), arr.toString()).commit()
    }

    @Test fun stateChoiceFiltersCachedStations() {
        val filter = mutableStateOf(Radio.Filter(minBitrate = 96))
        val pick = mutableStateOf<Pick?>(Pick.STATE)
        PickOptionAction(Pick.STATE, "West Bengal", filter, pick)()
        assertNull(pick.value)
        assertEquals("IN", filter.value.countryCode)
        cache(filter.value, listOf(st("a", "West Bengal", "IN", 128, 5), st("b", "West Bengal", "IN", 64, 50), st("c", "West Bengal", "IN", 192, 9)))
        val (list, fromCache) = runBlocking { Radio.load(ctx, filter.value) }
        assertTrue(fromCache)
        assertEquals(listOf("c", "a"), list.map { it.id })
        // Online only never falls back to the cached list.
        assertEquals(emptyList<Radio.Station>(), runBlocking { Radio.load(ctx, filter.value.copy(onlineOnly = true)) }.first)
    }

    @Test fun favouriteIsKeptAndListed() {
        val s = st("fav", "Assam", "IN", 128, 1)
        ToggleFavourite(ctx, s)()
        assertTrue(Radio.favourites.value.any { it.id == "fav" })
        val saved = ctx.getSharedPreferences("norletia_radio", Context.MODE_PRIVATE).getString("favs", "")!!
        assertEquals(listOf("fav"), Radio.parse(saved).map { it.id })
        val filter = mutableStateOf(Radio.Filter())
        FavouritesToggle(filter)()
        assertEquals(listOf("fav"), runBlocking { Radio.load(ctx, filter.value) }.first.map { it.id })
        ToggleFavourite(ctx, s)()
        assertTrue(Radio.favourites.value.none { it.id == "fav" })
    }

    @Test fun playedStationReachesTheEngineAndRecents() {
        val s = st("p", "Delhi", "IN", 128, 1)
        runBlocking { assertNull(Radio.resolve(s)) }
        MusicEngine.playRadioStation(ctx, s, s.url, false)
        val music = MusicEngine.state.value
        assertEquals(s.url, music.queue[music.index].uri)
        assertEquals("p", RadioPlayback.current.getValue(s.url)?.id)
        assertEquals("p", Radio.recents.value.first().id)
    }
}
