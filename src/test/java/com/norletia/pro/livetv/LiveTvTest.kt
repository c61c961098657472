/*
 * Checks the Live TV logic through direct calls: stream ordering from a map of past failures and a
 * per-URL check result, TS sniffing on a body that starts mid-packet, the adult-category gate, and
 * loading plus filtering the directory. The last test reads the shared LiveTv.state only after
 * LiveTv.load has returned.
 */
package com.norletia.pro.livetv

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveTvTest {
    @Test
    fun streamFallbackOrderPutsDeadAndUncheckedStreamsAfterWorkingOnes() {
        val now = 10_000_000L
        val ok = LiveTv.Stream("http://a/ok.m3u8", quality = "720p")
        val hd = LiveTv.Stream("http://a/hd.m3u8", quality = "1080p")
        val dead = LiveTv.Stream("http://a/dead.m3u8", quality = "1080p")
        // The map marks dead as failing 1000 ms before now, and the lambda gives 'o' only for ok.
        // So ok leads, unchecked hd follows, and dead goes last even though it shares hd's 1080p
        // quality.
        val order = LiveTv.streamOrder(listOf(dead, hd, ok), mapOf(dead.url to now - 1000), now) { if (it == ok.url) 'o' else null }
        assertEquals(listOf(ok, hd, dead), order)
    }

    @Test
    fun tsStreamStartingMidPacketIsPlayable() {
        // Read from byte 5 of a packet: the sync bytes sit at 5 and 5 + 188.
        val body = ByteArray(400).also { it[5] = 0x47.toByte(); it[193] = 0x47.toByte() }
        // The expected pair is the same working mark 'o' used above with format "ts", even though
        // byte 0 is not a sync byte.
        assertEquals('o' to "ts", LiveCheck.classify(body, "video/mp2t"))
    }

    @Test
    fun adultCategoryNeedsSafeModeOffAndTheStoredAgeConfirmation() {
        val ctx = RuntimeEnvironment.getApplication()
        val cats = listOf(LiveTv.Named("xxx", "XXX"), LiveTv.Named("news", "News"))
        assertEquals(listOf("news"), LiveTvUi.categoryOptions(cats, safeMode = true).map { it.code })
        assertEquals(listOf("news", "xxx"), LiveTvUi.categoryOptions(cats, safeMode = false).map { it.code })
        // ageOk reads what setAgeOk stored on ctx, so it is false in the fresh test application
        // and true after the call.
        assertFalse(LiveTvUi.ageOk(ctx))
        LiveTvUi.setAgeOk(ctx)
        assertTrue(LiveTvUi.ageOk(ctx))
    }

    /** Against the iptv-org API stand-in (stubs/data/iptv-org.github.io). */
    @Test
    fun directoryLoadsAndIsSearchedByRegionAndCategory() {
        runBlocking { LiveTv.load(RuntimeEnvironment.getApplication(), force = true) }
        val idx = (LiveTv.state.value as LiveTv.Load.Ready).index
        // The filter keeps EUR-region news channels; the empty set and list leave nothing else
        // excluded.
        val hits = LiveTv.apply(idx.channels, LiveTv.Filter(region = "EUR", category = "news"), idx, emptySet(), emptyList())
        assertEquals(listOf("BBC News", "DW English", "France 24 English"), hits.map { it.name })
        assertEquals(2, hits.first().streams.size)
        // The blocklisted adult channel and the one without streams are left out.
        assertTrue(idx.channels.none { it.id == "NightClub.us" || it.id == "DarkNews.us" })
    }
}
