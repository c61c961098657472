/*
 * Plays a channel chosen by id, looked up in Repo.queue or else the Ready index, trying its
 * streams in Repo.streamOrder. open resets the position and next moves to the following stream,
 * building an HTTP source with that stream's user agent and referrer. The player listener reports
 * streamOk once ready, and streamFailed followed by next on an error. When no stream is left,
 * channelFailed marks the channel. The audio session id feeds Fx and VizView, and the background
 * flag decides in onStop whether PlaybackService takes the sound over or playback pauses.
 */
package com.norletia.pro.aviantv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.norletia.pro.R

/**
 * Plays one channel of [Repo.queue] (extra "id"): its streams in [Repo.streamOrder], the next one
 * after a failure, with [Fx] on the audio session and [VizView] over the bottom edge. Leaving
 * with "Background" keeps the sound going under [PlaybackService].
 */
@OptIn(UnstableApi::class)
class PlayerActivity : Activity() {

    private var player: ExoPlayer? = null
    private lateinit var viz: VizView
    private lateinit var title: TextView
    private var streams: List<Stream> = emptyList()
    /**
     * Index of the stream now playing; -1 before the first next.
     */
    private var at = 0
    private var channel: Channel? = null
    /**
     * Set by the Background label, read in onStop, cleared in onStart.
     */
    private var background = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_NxtLiveTv_Player)
        super.onCreate(savedInstanceState)
        Repo.app = applicationContext
        setContentView(R.layout.atv_player_view)
        // The layout's root child must be a FrameLayout; the player, visualiser and title bar are
        // layered on it.
        val root = findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        val pv = PlayerView(this)
        root.addView(pv, FrameLayout.LayoutParams(-1, -1))
        viz = VizView(this)
        root.addView(viz, FrameLayout.LayoutParams(-1, U.dp(this, 72), Gravity.BOTTOM))
        val bar = LinearLayout(this).apply { setPadding(U.dp(this@PlayerActivity, 12), U.dp(this@PlayerActivity, 12), U.dp(this@PlayerActivity, 12), 0) }
        title = U.tv(this, 15f, U.TEXT, true)
        bar.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(U.tv(this, 13f, U.ACCENT, true).apply {
            text = "Background"
            setOnClickListener { this@PlayerActivity.background = true; moveTaskToBack(true) }
        })
        root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        val p = ExoPlayer.Builder(this).build()
        player = p
        pv.player = p
        p.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                // Each new audio session re-attaches the effects and restarts the visualiser on
                // that id.
                Fx.attach(audioSessionId)
                viz.start(audioSessionId)
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Only the stream at the current position is marked working.
                if (state == Player.STATE_READY) streams.getOrNull(at)?.let { Repo.streamOk(it.url) }
            }
            override fun onPlayerError(error: PlaybackException) {
                // The failing stream is reported before next moves past it.
                streams.getOrNull(at)?.let { Repo.streamFailed(it.url) }
                next()
            }
        })
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for later reads.
        setIntent(intent)
        // The notifications reopen the running player; only a new channel id restarts it.
        if (intent.getStringExtra("id") != null) open(intent)
    }

    private fun open(i: Intent) {
        val id = i.getStringExtra("id") ?: return
        // The queue is searched first, then the ready index. An unknown id closes the player.
        val c = Repo.queue.firstOrNull { it.id == id } ?: Repo.state.value.let { (it as? Repo.State.Ready)?.idx?.channels?.firstOrNull { ch -> ch.id == id } } ?: run { finish(); return }
        channel = c
        title.text = c.name
        Repo.played(c.id)
        streams = Repo.streamOrder(c)
        // -1 so the increment in next starts at stream 0.
        at = -1
        next()
    }

    /** Tries the next stream; when every stream failed the channel is marked dead. */
    private fun next() {
        val p = player ?: return
        val c = channel ?: return
        // Example with three streams: errors move at from 0 to 1 to 2 to 3. getOrNull(3) is null,
        // so the channel is marked failed.
        at++
        val s = streams.getOrNull(at)
        if (s == null) {
            Repo.channelFailed(c.id)
            title.text = "${c.name} — no working stream"
            return
        }
        // Cross-protocol redirects let a stream move between http and https.
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        s.userAgent?.let { http.setUserAgent(it) }
        s.referrer?.let { http.setDefaultRequestProperties(mapOf("Referer" to it)) }
        p.setMediaSource(DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(Sources.live(s.url))))
        p.prepare()
        p.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        // PlaybackService takes over only when Background was chosen and sound is playing; any
        // other stop pauses.
        if (background && player?.isPlaying == true) {
            startService(Intent(this, PlaybackService::class.java).putExtra("title", channel?.name))
        } else player?.pause()
    }

    override fun onStart() {
        super.onStart()
        // Coming back from background stops the service before local playback resumes.
        if (background) { background = false; startService(Intent(this, PlaybackService::class.java).setAction("stop")) }
        player?.play()
    }

    override fun onDestroy() {
        viz.stop()
        Fx.release()
        player?.release()
        player = null
        // The stop is sent even if the service was never started.
        startService(Intent(this, PlaybackService::class.java).setAction("stop"))
        super.onDestroy()
    }
}
