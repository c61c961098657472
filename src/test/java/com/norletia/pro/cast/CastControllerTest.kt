/*
 * Drives CastController through discovery, connect, cast, pause, volume and disconnect. After each
 * step it checks both the controller's published state and the session held by the shared
 * CastContext. Whenever a call's result lands on the main looper, idle() runs before the next
 * read.
 */
package com.norletia.pro.cast

import android.app.Application
import android.os.Looper
import com.google.android.gms.cast.framework.CastContext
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CastControllerTest {
    /**
     * Runs every task queued on the main looper, so state updates posted by discovery, connect and
     * disconnect are visible to the next assert.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun discoveredDeviceConnectsAndPlaysThePageMedia() {
        val app = RuntimeEnvironment.getApplication()
        CastController.startDiscovery(app); idle()
        // Casting before any connection returns false and leaves an error message in the state
        // rather than throwing.
        assertFalse(CastController.castMedia("https://media.example.com/clip.mp4", "Clip", "video/mp4"))
        assertEquals("Connect to a casting device first.", CastController.state.value.error)
        // Exactly one discovered device is expected here; single() fails the test if there are
        // none or several.
        CastController.connect(CastController.state.value.devices.single().id); idle()
        assertEquals("Living Room TV", CastController.state.value.connectedTo)
        assertTrue(CastController.castMedia("https://media.example.com/clip.mp4", "Clip", "video/mp4"))
        val session = CastContext.getSharedInstance(app).sessionManager.currentCastSession!!
        val end = System.currentTimeMillis() + 5000
        // Playback starts asynchronously, so the test polls in 20 ms steps for up to five seconds
        // before asserting.
        while (!session.remoteMediaClient.isPlaying && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("https://media.example.com/clip.mp4", session.remoteMediaClient.mediaInfo?.contentId)
        assertTrue(session.remoteMediaClient.isPlaying)
        CastController.pause(); assertTrue(session.remoteMediaClient.isPaused)
        // 1.3 is above the 0..1 volume range and ends up as 1.0 on the session.
        CastController.setVolume(1.3); assertEquals(1.0, session.volume, 0.0)
        CastController.disconnect(); idle()
        assertNull(CastController.state.value.connectedTo)
        // Disconnect clears connectedTo and also ends the framework's current session.
        assertNull(CastContext.getSharedInstance(app).sessionManager.currentCastSession)
    }
}
