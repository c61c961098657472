package com.norletia.pro.media

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AudioFocusHubTest {
    @Test fun audioIsHandedBetweenOwners() {
        val ctx = RuntimeEnvironment.getApplication() as Context
        val got = mutableListOf<String>()
        AudioFocusHub.register("music") { got += "music:$it" }
        AudioFocusHub.register("tab:1") { got += "tab:$it" }
        AudioFocusHub.willPlay(ctx, "music")
        assertEquals("music", AudioFocusHub.owner.value)
        // A page that starts on its own while music plays is paused; music keeps the audio.
        AudioFocusHub.onPagePlaying(ctx, true, "1")
        assertEquals(listOf("tab:pause"), got)
        assertEquals("music", AudioFocusHub.owner.value)
        // After the user taps play on the page, the page takes over and music is paused.
        AudioFocusHub.userIntent("tab:1")
        AudioFocusHub.onPagePlaying(ctx, true, "1")
        assertEquals("music:pause", got.last())
        assertEquals("tab:1", AudioFocusHub.owner.value)
        assertTrue(AudioFocusHub.shows("page", AudioFocusHub.owner.value))
        AudioFocusHub.stopped("tab:1", true)
        assertNull(AudioFocusHub.owner.value)
        AudioFocusHub.unregister("music"); AudioFocusHub.unregister("tab:1")
    }
}
