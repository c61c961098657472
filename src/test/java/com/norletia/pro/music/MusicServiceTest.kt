/*
 * Plays a one-track queue, starts MusicService, and checks that its foreground notification shows
 * that track and carries three transport actions. A widget placed through the shadow
 * AppWidgetManager must show the same title after MusicWidget.refresh. An ACTION_STOP intent
 * delivered to the running service must then empty the engine's queue.
 */
package com.norletia.pro.music

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.norletia.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MusicServiceTest {
    /** The music notification and the home-screen widget show the queued track; the notification's stop reaches the engine. */
    @Test fun notificationAndWidgetFollowTheEngine() {
        val ctx: Application = RuntimeEnvironment.getApplication()
        MusicEngine.playQueue(ctx, listOf(Track("file:///sdcard/Music/song.mp3", "Song", "Artist")), 0)
        // Drains the main looper so work queued by playQueue runs before the service reads the
        // state.
        shadowOf(Looper.getMainLooper()).idle()
        // Creates the service and runs onStartCommand with start id 1, which posts the foreground
        // notification read below.
        val svc = Robolectric.buildService(MusicService::class.java).create().startCommand(0, 1).get()
        val n = shadowOf(svc).lastForegroundNotification
        // "android.title" is the notification's title extra.
        assertEquals("Song", n.extras.getString("android.title"))
        assertEquals(listOf("Previous", "Play", "Next"), n.actions.map { it.title.toString() })
        // A placed widget is redrawn with the track.
        val awm = shadowOf(AppWidgetManager.getInstance(ctx))
        // Places a widget with the music layout and returns its id, so refresh has a widget to
        // redraw.
        val id = awm.createWidget(MusicWidgetProvider::class.java, R.layout.widget_music)
        MusicWidget.refresh(ctx)
        assertEquals("Song", awm.getViewFor(id).findViewById<TextView>(R.id.widget_title)!!.text.toString())
        // Start id 2 follows the first start command.
        svc.onStartCommand(Intent(ctx, MusicService::class.java).setAction(MusicService.ACTION_STOP), 0, 2)
        assertTrue(MusicEngine.state.value.queue.isEmpty())
    }
}
