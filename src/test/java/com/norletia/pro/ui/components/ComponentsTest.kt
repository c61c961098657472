package com.norletia.pro.ui.components

import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.DlStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ComponentsTest {
    /** The progress strip's hub: running downloads become jobs, the oldest shows, a failure wins until swept. */
    @Test fun progressStripJobs() {
        ProgressHub.clear()
        val dl = { id: String, at: Long -> DlItem(id, "u", "t", "$id.mp4", "video/mp4", "s", null, null, totalBytes = 2048, downloadedBytes = 512, status = DlStatus.RUNNING, createdAt = at) }
        ProgressHub.sync("dl:", ProgressHub.downloadJobs(listOf(dl("a", 5), dl("b", 1))))
        val (top, more) = ProgressHub.primary(ProgressHub.jobs.value.values)
        assertEquals("dl:b" to 25, top!!.id to top.pct)
        assertEquals(1, more)
        ProgressHub.fail("dl:a", "net", now = 1_000)
        assertEquals("dl:a", ProgressHub.primary(ProgressHub.jobs.value.values).first!!.id)
        ProgressHub.sweep(now = 3_500)
        assertEquals(setOf("dl:b"), ProgressHub.jobs.value.keys)
        assertNull(ProgressHub.torJob(true, 100, true, null, "Done"))
    }

    /** Tool windows: a pinch scales by the axis that moved most, within the host; size chips cycle S → M → L → S. */
    @Test fun toolWindowPinchAndSizes() {
        assertEquals(1.3f, PinchMath.toolScale(1f, 1.3f, 0.9f, 0f, 0f), 1e-4f)
        assertEquals(1.5f, PinchMath.toolScale(1f, 2f, 1f, 400f, 600f), 1e-4f)
        assertEquals(ToolSize.S, FloatingTools.next(ToolSize.L))
        assertEquals(ToolSize.M, FloatingTools.sizeOf("none"))
    }

    /** 3D rotate starts tilted, zooms within 0.5..3 and resets when turned off; the SMART badge names the page's mode. */
    @Test fun pageRotateAndSmartBadge() {
        PageRotate.toggle()
        assertTrue(PageRotate.on && PageRotate.ry == -22f)
        PageRotate.zoomBy(5f)
        assertEquals(3f, PageRotate.scale)
        PageRotate.toggle()
        assertEquals(1f, PageRotate.scale)
        assertEquals("Video", SmartBadge.detect("https://youtu.be/x", false, true))
        assertEquals("Search", SmartBadge.detect("https://www.google.com/search?q=a", false, false))
        assertEquals("\u2726 \uD83E\uDDE0 \uD83D\uDEE1 12 \u00b7", SmartBadge.compact(12, true))
    }
}
