package com.norletia.pro.datasaver

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataSaverTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun smartModeBlocksThirdPartyImagesExceptOnExemptSites() {
        DataSaver.init(ctx)
        DataSaver.changeMode(DataSaverMode.SMART)
        val img = DataSaver.classify("https://cdn.other.net/a.jpg", null)
        assertEquals(ResType.IMAGE, img)
        assertTrue(DataSaver.shouldBlockRequest(DataSaver.modeFor("news.example.com"), img, "https://news.example.com/a", "news.example.com", "cdn.other.net"))
        assertFalse(DataSaver.shouldBlockRequest(DataSaverMode.SMART, img, "https://news.example.com/a", "news.example.com", "news.example.com"))
        assertTrue(DataSaver.shouldBlock(DataSaverMode.EXTREME, ResType.FONT, false))
        DataSaver.setExempt("www.example.com", true)
        assertEquals(DataSaverMode.OFF, DataSaver.modeFor("news.example.com"))
        // The mode and the exemptions survive a restart.
        DataSaver.init(ctx)
        assertEquals(DataSaverMode.SMART, DataSaver.snapshot.value.mode)
        assertEquals(setOf("example.com"), DataSaver.exempt)
    }

    /** A blocked file's size is probed (media stand-in) and added to today's savings, which survive a restart. */
    @Test
    fun savingsLedgerCountsProbedAndUnmeasuredBlocks() {
        DataSaver.init(ctx)
        // The snapshot is shared by every test in this JVM: publish this app's own (empty) ledger first.
        DataSaver.changeMode(DataSaverMode.OFF)
        DataSaver.onNewPage()
        DataSaver.onBlocked("https://media.example.com/clip.mp4", null)
        run { repeat(800) { if (DataSaver.snapshot.value.measured == 1) return@run; Thread.sleep(10) } }
        val saved = DataSaver.snapshot.value.savedBytes
        assertTrue(saved > 0)
        DataSaver.init(ctx)
        DataSaver.changeMode(DataSaverMode.OFF)  // publishes the ledger init read back
        assertEquals(saved, DataSaver.snapshot.value.savedBytes)
        // A size that can't be read counts the block without adding bytes; a new day starts from zero.
        val l = DataSaverLedger("2026-01-01").apply { recordBlocked(null); recordBlocked(300); onRxCounter(100); onRxCounter(800) }
        assertEquals("2026-01-01;300;1;1;700", l.toStore())
        assertEquals(30.0, l.percent, 0.01)
        assertEquals(0L, DataSaverLedger.fromStore(l.toStore(), "2026-01-02").savedBytes)
    }
}
