/*
 * Checks that DownloadPrompt's page actions reach their targets through shared static hooks, and
 * that enqueueing a download starts DownloadService. The hooks are global across tests, so the
 * first test clears pagePlay and activeTab itself.
 */
package com.norletia.pro.downloads

import android.app.Application
import com.norletia.pro.media.VideoFab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadPromptTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test fun pageActionsOfThePromptReachThePageFloatingPlayerAndMusicPro() {
        var played = 0
        DownloadPrompt.pagePlay = { played++ }
        // With a pagePlay hook set, playOnPage calls it once and returns null.
        assertNull(DownloadPrompt.playOnPage())
        assertEquals(1, played)
        DownloadPrompt.pagePlay = null
        val before = VideoFab.floatRequest.value
        DownloadPrompt.openFloating()
        // openFloating signals by incrementing VideoFab.floatRequest, so the test compares against
        // the value read just before the call.
        assertEquals(before + 1, VideoFab.floatRequest.value)
        // With no browser tab linked, Music Pro reports that the page must be open.
        com.norletia.pro.music.WebMusicPro.activeTab = null
        assertEquals("Open the video's page first", DownloadPrompt.openMusicPro(ctx))
    }

    @Test fun startingADownloadStartsTheKeepAliveService() {
        NorletiaDownloads.init(ctx)
        // The transfer's outcome is not checked here; only the service start matters.
        NorletiaDownloads.enqueue(ctx, "http://127.0.0.1:9/x.bin", "x", "bin", "application/octet-stream", "direct", null, null)
        // Reads the class name of the next started service to confirm that enqueueing launched
        // DownloadService.
        assertEquals(DownloadService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }
}
