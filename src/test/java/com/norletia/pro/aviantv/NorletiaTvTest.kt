/*
 * Tests the TV part: MainActivity starting from a fresh cached catalogue, with its home rows,
 * channel grid, sort and play hand-off, and Repo's filter and failed-stream ordering rules. Repo
 * is shared object state, so each test sets Repo.app (and base or the prefs) before use. Marks
 * left by streamFailed and channelFailed stay in Repo and change later streamOrder and apply
 * results. settle polls a condition while advancing the main looper, because the adapters fill
 * asynchronously.
 */
package com.norletia.pro.aviantv

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorletiaTvTest {
    /**
     * Every channel gets category "news", language "eng" and a null field, plus one Stream per URL
     * in the order given.
     */
    private fun ch(id: String, name: String, country: String, vararg urls: String) =
        Channel(id, name, country, listOf("news"), listOf("eng"), null, urls.map { Stream(it) })

    private fun settle(until: () -> Boolean) {
        // Up to 300 rounds; a failing round sleeps 10 ms and advances the looper clock by 50 ms so
        // that delayed posts run. It never fails itself, so the tests assert afterwards.
        repeat(300) { if (!until()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) } }
    }

    @Test
    fun tvStartsFromTheFreshCacheShowsRowsAndGridAndPlaysAChannel() {
        Repo.app = RuntimeEnvironment.getApplication()
        // A cache younger than 12 h: the catalogue is published without a download.
        Repo.base = Index(
            listOf(ch("a", "Alpha News", "IN", "http://127.0.0.1:9/a.m3u8"), ch("b", "Beta News", "US", "http://127.0.0.1:9/b.m3u8")),
            listOf(Country("IN", "India", "", listOf("hin")), Country("US", "United States", "", listOf("eng"))),
            listOf(Named("eng", "English")), listOf(Named("news", "News")), System.currentTimeMillis(),
        )
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // More than one home item means the catalogue's rows were built.
        settle { act.homeAdapter?.itemCount ?: 0 > 1 }
        assertTrue((act.homeAdapter?.itemCount ?: 0) > 1)
        // Selecting item id 1 switches the view to the grid that the next checks read.
        act.nav.selectedItemId = 1
        settle { act.gridAdapter.currentList.size == 2 }
        assertEquals(listOf("Alpha News", "Beta News"), act.gridAdapter.currentList.map { it.name })
        assertTrue(act.countTv.text.toString(), act.countTv.text.startsWith("2 channels"))
        // Assigning a new filter re-sorts the grid; with ZA, Beta comes before Alpha.
        act.filter = act.filter.copy(sort = Sort.ZA)
        settle { act.gridAdapter.currentList.firstOrNull()?.id == "b" }
        assertEquals("b", act.gridAdapter.currentList.first().id)
        // Playing hands the chosen channel and its list to PlayerActivity, with the channel id
        // passed as the "id" extra.
        act.play(act.gridAdapter.currentList.first(), act.gridAdapter.currentList)
        val started = shadowOf(act).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("b", started.getStringExtra("id"))
    }

    @Test
    fun filterRulesAndDeadStreamsSortLast() {
        Repo.app = RuntimeEnvironment.getApplication()
        Repo.initPrefs()
        val idx = Index(listOf(ch("a", "Alpha", "IN", "u1", "u2"), ch("b", "Beta", "US", "u3")), emptyList(), emptyList(), emptyList(), 0L)
        // The country filter keeps only IN, and the query "bet" matches Beta, whose name has a
        // capital B.
        assertEquals(listOf("a"), Repo.apply(idx, Filter(country = "IN"), false).map { it.id })
        assertEquals(listOf("b"), Repo.apply(idx, Filter(query = "bet"), false).map { it.id })
        Repo.streamFailed("u1")
        // A failed URL moves to the end of its channel's order: u1 failed, so u2 comes before u1.
        assertEquals(listOf("u2", "u1"), Repo.streamOrder(idx.channels[0]).map { it.url })
        Repo.channelFailed("a")
        // With the third argument true, channel a, marked failed, is kept but sorted after b.
        assertEquals(listOf("b", "a"), Repo.apply(idx, Filter(), true).map { it.id })
    }
}
