/*
 * Checks that reporting the in-app player as playing starts MediaPlaybackService, and that a
 * command sent through BackgroundMedia reaches the playerCommand callback once the main looper
 * runs. The callback is cleared and the "__player__" source reported gone at the end, because both
 * live in shared BackgroundMedia state.
 */
package com.norletia.pro.media

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackgroundMediaTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test fun playerPlaybackStartsTheMediaServiceAndItsCommandsReachThePlayer() {
        BackgroundMedia.onPlayerState(ctx, true, "Clip")
        shadowOf(Looper.getMainLooper()).idle()
        val svc = shadowOf(ctx).nextStartedService
        assertEquals(MediaPlaybackService::class.java.name, svc.component!!.className)
        // The notification is rendered by the started service; its buttons come back as commands.
        Robolectric.buildService(MediaPlaybackService::class.java, svc).create().startCommand(0, 1)
        val got = mutableListOf<String>()
        BackgroundMedia.playerCommand = { got += it }
        BackgroundMedia.command(ctx, "pause")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("pause"), got)
        BackgroundMedia.playerCommand = null
        BackgroundMedia.onSourceGone(ctx, "__player__")
    }
}
