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
}
