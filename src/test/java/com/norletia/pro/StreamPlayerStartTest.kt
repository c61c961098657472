/*
 * Opens the player for an HLS and a DASH stream by calling the page's NorletiaBridge.openInPlayer
 * directly, catches the MediaPlayerActivity intent it starts, and builds that activity from it.
 * Each pass waits for the activity's ExoPlayer to exist, then to reach STATE_READY, and checks
 * that its manifest type matches the stream format.
 */
package com.norletia.pro

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.media3.common.Player
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.hls.HlsManifest
import com.norletia.pro.browser.NorletiaJsBridge
import com.norletia.pro.media.MediaPlayerActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamPlayerStartTest {
    /** A page's "open in player" on the stand-in's HLS (AES-128) and DASH streams opens the player, which loads each and gets ready to play. */
    @Test fun hlsAndDashOpenInThePlayer() {
        val app = FromStart().home()
        app.go("https://media.example.com/")
        val wv = app.page()
        val bridge = shadowOf(wv).getJavascriptInterface("NorletiaBridge") as NorletiaJsBridge
        for ((src, kind) in listOf("hls/master.m3u8" to HlsManifest::class.java, "dash/manifest.mpd" to DashManifest::class.java)) {
            val t = SystemClock.uptimeMillis()
            wv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            val opened = app.starts({ it.component?.className == MediaPlayerActivity::class.java.name }) {
                bridge.openInPlayer("{\"src\":\"https://media.example.com/$src\",\"title\":\"Clip\"}")
                StartApp.settle(1)
            }
            // setup runs the caught intent through create to resume.
            val player = Robolectric.buildActivity(MediaPlayerActivity::class.java, opened).setup()
            // The screen hands its player over once composed, which frames (paused here) and layout passes bring.
            repeat(20) { if (player.get().player == null) app.settle() }
            val exo = player.get().player!!
            // At most 200 rounds of 50 ms, about 10 s of wall time; loading runs on other threads,
            // so each round sleeps then idles the main looper to deliver callbacks, and a player
            // error ends the wait early.
            repeat(200) { if (exo.playbackState != Player.STATE_READY && exo.playerError == null) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
            // The message names the stream and any player error, so a failure shows which one.
            assertTrue("$src: ${exo.playerError}", kind.isInstance(exo.currentManifest) && exo.playbackState == Player.STATE_READY)
            // The activity is paused, stopped and destroyed before the next stream's activity is
            // built.
            player.pause().stop().destroy()
        }
    }
}
