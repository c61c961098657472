package com.norletia.pro.media

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.norletia.pro.browser.CrashLog
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.livetv.LiveCheck
import com.norletia.pro.ui.Notices
import com.norletia.pro.ui.system.SystemNav
import java.net.InetAddress

class MediaPlayerActivity : ComponentActivity() {

    /**
     * This is null until onPlayerReady and again from the start of onDestroy.
     */
    internal var player: ExoPlayer? = null
    // Whether the activity is currently in PiP; read by the player screen.
    private val pipState = mutableStateOf(false)
    // Handles the PiP window's previous / play / pause / next buttons.
    private val pipReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            // Taps that arrive before onPlayerReady or after onDestroy cleared the player are
            // ignored.
            val p = player ?: return
            when (intent?.action) {
                PIP_PLAY -> p.play()
                PIP_PAUSE -> p.pause()
                // The previous button restarts the current item unless a previous item exists and
                // playback is under 3 seconds in. For example, at 2.5 s it moves back one item,
                // while at 10 s it seeks to 0.
                PIP_PREV -> if (p.hasPreviousMediaItem() && p.currentPosition < 3000) p.seekToPreviousMediaItem() else p.seekTo(0)
                // With no next item this becomes a 10 s skip, capped at the duration. A
                // non-positive (unknown) duration leaves it uncapped, so at 55 s of 60 s the seek
                // lands on 60 s.
                PIP_NEXT -> if (p.hasNextMediaItem()) p.seekToNextMediaItem() else p.seekTo((p.currentPosition + 10_000).coerceAtMost(p.duration.takeIf { it > 0 } ?: Long.MAX_VALUE))
            }
            // The params are rebuilt after every button press so the middle button swaps between
            // Play and Pause.
            updatePipParams()
        }
    }

    // Brightness re-applied to the window on resume; values outside 0..1 leave it untouched.
    @Volatile
    var playerBrightness: Float = -1f

    // PiP parameters: aspect ratio from the current video size, previous / play-or-pause / next
    // actions, and on Android 12+ auto-enter armed only while playback is active.
    private fun pipParams(): PictureInPictureParams {
        val v = player?.videoSize
        // Before the player reports a video size, 0 x 0 is passed.
        val pairAspect = com.norletia.pro.media.PipMath.aspect(v?.width ?: 0, v?.height ?: 0)
        val num = pairAspect.first
        val den = pairAspect.second
        // playWhenReady counts as playing, so a buffering or just-started player shows Pause and
        // keeps auto-enter armed.
        val playing = player?.isPlaying == true || player?.playWhenReady == true
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(num, den))
            .setActions(listOf(
                pipAction(this, PIP_PREV, android.R.drawable.ic_media_previous, "Previous", 81),
                if (playing) pipAction(this, PIP_PAUSE, android.R.drawable.ic_media_pause, "Pause", 82)
                else pipAction(this, PIP_PLAY, android.R.drawable.ic_media_play, "Play", 83),
                pipAction(this, PIP_NEXT, android.R.drawable.ic_media_next, "Next", 84)
            ))
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter follows the playing flag. Pausing disarms it once the params are
            // refreshed from onIsPlayingChanged.
            builder.setAutoEnterEnabled(playing).setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    // PiP button that broadcasts the given action back to pipReceiver inside this package.
    private fun pipAction(activity: MediaPlayerActivity, action: String, icon: Int, title: String, requestCode: Int): RemoteAction {
        // Each button has its own request code, and Play and Pause use different ones, so
        // FLAG_UPDATE_CURRENT never overwrites another button's PendingIntent. setPackage keeps
        // the broadcast inside this app, matching the non-exported receiver.
        val pending = PendingIntent.getBroadcast(activity, requestCode, Intent(action).setPackage(activity.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return RemoteAction(Icon.createWithResource(activity, icon), title, title, pending)
    }

    internal fun updatePipParams() {
        // Failures are swallowed because this runs from player callbacks and button taps.
        try { setPictureInPictureParams(pipParams()) } catch (_: Throwable) {}
    }

    override fun onPause() {
        // Put shared window flags back as soon as the activity leaves the foreground.
        runCatching { GestureOverrides.resetWindow(window) }
        // Window flags are reset before the activity is paused by the superclass.
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        SystemNav.hide(this, "player-resume")
        // Re-apply the user's chosen playback brightness to the window.
        val brightness = playerBrightness
        // The default of -1 means no brightness was chosen, and the window's own brightness is
        // kept.
        if (brightness in 0f..1f && GestureOverrides.brightnessAllowed(false, true, true, isInPictureInPictureMode)) {
            runCatching {
                // The attributes object is written back with a reassignment, because editing it
                // alone does not update the window.
                val attrs = window.attributes
                attrs.screenBrightness = brightness
                window.attributes = attrs
            }
        }
    }

    override fun onPictureInPictureModeChanged(inPipMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPipMode, newConfig)
        // Entering PiP drops the window overrides set for full-screen playback.
        if (inPipMode) {
            try { GestureOverrides.resetWindow(window) } catch (_: Throwable) {}
        }
        // This hold is also released in onDestroy, so it never outlives the activity.
        try { LiveCheck.hold("player-pip", inPipMode) } catch (_: Throwable) {}
        pipState.value = inPipMode
        // Leaving PiP while the activity is no longer started (PiP window closed): stop playback.
        if (!inPipMode && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            runCatching { player?.pause() }
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content is drawn edge to edge behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keep the display awake while the player is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Every playback starts at decoder level 0.
        DecoderPrefs.setLevel(0)
        // Only VIEW intents carrying a content:// or file:// URI are played directly.
        // For those the display name is resolved first so the title has a real filename.
        val contentUri = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW }
            ?.takeIf { uri -> (uri.scheme == "content" || uri.scheme == "file") }
        val contentTitle: String?
        val url = if (contentUri != null) {
            // A failing or empty provider query falls back to the URI's last path segment, and
            // then to EXTRA_TITLE.
            val resolvedName = runCatching {
                contentResolver.query(
                    contentUri,
                    arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                    null, null, null
                )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull() ?: contentUri.lastPathSegment
            contentTitle = resolvedName ?: intent.getStringExtra(EXTRA_TITLE)
            contentUri.toString()
        } else {
            contentTitle = intent.getStringExtra(EXTRA_TITLE)
            (intent.getStringExtra(EXTRA_URL) ?: "").trim()
        }
        // Fall back to a name guessed from the URL when no title is known.
        val title: String = contentTitle.orEmpty()
            .ifBlank { com.norletia.pro.media.MediaDownloadHelper.guessName(url) }
        // Local content and file URIs are never offered for download. Other URLs default to
        // downloadable.
        val canDownload = contentUri == null &&
            intent.getBooleanExtra(EXTRA_CAN_DOWNLOAD, true)
        val enterPip = intent.getBooleanExtra(EXTRA_ENTER_PIP, false)
        val referer = intent.getStringExtra(EXTRA_REFERER)
        val posterUrl = intent.getStringExtra(EXTRA_POSTER)
        val audioUrl = intent.getStringExtra(EXTRA_AUDIO_URL)
        // Blank playlist entries are dropped. Titles are passed through as given.
        val playlist = intent.getStringArrayListExtra(EXTRA_PLAYLIST).orEmpty().filter { it.isNotBlank() }
        val titles = intent.getStringArrayListExtra(EXTRA_PLAYLIST_TITLES).orEmpty()
        val sources = com.norletia.pro.media.PlayerQuality.decode(intent.getStringArrayListExtra(EXTRA_SOURCES))
        val userAgent = intent.getStringExtra(EXTRA_USER_AGENT)
        // This check runs before the receiver is registered, so an early finish leaves nothing
        // registered. The unregister call in onDestroy is wrapped for that case.
        if (url.isBlank()) {
            Notices.toast(this, "No media URL")
            finish(); return
        }
        // Receiver for the PiP window's action buttons.
        try {
            val filter = IntentFilter().apply {
                addAction(PIP_PLAY); addAction(PIP_PAUSE); addAction(PIP_PREV); addAction(PIP_NEXT)
            }
            // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, such as the PiP
            // PendingIntents.
            ContextCompat.registerReceiver(
                this, pipReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (_: Throwable) {}
        setContent {
            MediaPlayerScreen(
                pipActive = pipState.value,
                url = url, title = title, canDownload = canDownload,
                referer = referer, posterUrl = posterUrl,
                audioUrl = audioUrl,
                playlist = playlist, playlistTitles = titles,
                qualitySources = sources, userAgent = userAgent,
                onPlayerReady = { p ->
                    this.player = p
                    // Wire notification/lockscreen buttons to this player so
                    // they actually control playback. The command callback
                    // is cleared in onDestroy.
                    BackgroundMedia.setPlayerCommand { cmd ->
                        when (cmd) {
                            "play"  -> p.play()
                            "pause" -> p.pause()
                            "stop"  -> { p.pause(); finish() }
                            "next"  -> p.seekTo((p.currentPosition + 10_000).coerceAtMost(p.duration.takeIf { it > 0 } ?: Long.MAX_VALUE))
                            "prev"  -> p.seekTo((p.currentPosition - 10_000).coerceAtLeast(0))
                        }
                    }
                    // Publish playing/buffering state to the background media
                    // notification and keep the PiP buttons and aspect ratio current.
                    p.addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            // isPlaying is false while buffering, so a buffering player that is
                            // set to play is still reported as active. Otherwise the notification
                            // would flip to paused on every stall.
                            val buffering = p.playWhenReady && p.playbackState == Player.STATE_BUFFERING
                            BackgroundMedia.onPlayerState(this@MediaPlayerActivity, isPlaying || buffering, title)
                            updatePipParams()
                        }

                        override fun onVideoSizeChanged(videoSize: VideoSize) {
                            updatePipParams()
                        }
                    })
                },
                onClose = { finish() },
                onPip = { enterPip() },
                onRotate = {
                    // Toggle between sensor landscape and sensor portrait.
                    requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    else
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                },
                onSetOrientation = { mode -> requestedOrientation = com.norletia.pro.media.PlayerMath.orientationFlag(mode) })
        }
        // The bars are hidden after the content is set, so the player starts immersive.
        hideSystemBars()
    }

    // Immersive mode: system bars hidden, shown transiently by a swipe.
    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    internal fun enterPip() {
        try {
            enterPictureInPictureMode(pipParams())
        } catch (_: Exception) {
            Notices.toast(this, "PiP not available")
        }
    }

    // Home / gesture-home: enter PiP when PlayerPip allows it for the current playback state.
    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val playing = player?.isPlaying == true || player?.playWhenReady == true
        if (com.norletia.pro.media.PlayerPip.enterOnLeave(Build.VERSION.SDK_INT, playing, isFinishing)) {
            runCatching { enterPictureInPictureMode(pipParams()) }
        }
    }

    override fun onStop() {
        super.onStop()
        runCatching { GestureOverrides.resetWindow(window) }
        // Playback is left alone in PiP or while it is set to play, which keeps background audio
        // running after the activity stops.
        if (isInPictureInPictureMode) return
        if (player?.playWhenReady == true) return
        player?.pause()
    }

    // Releases the player and every hook pointing at it; failures here must not throw.
    override fun onDestroy() {
        runCatching { GestureOverrides.resetWindow(window) }
        runCatching { LiveCheck.hold("player-pip", false) }
        runCatching { unregisterReceiver(pipReceiver) }
        // Drop the command hook so a stale lock-screen tap cannot hit a released ExoPlayer.
        BackgroundMedia.setPlayerCommand(null)
        // Tell the background media notification that the player source is gone.
        runCatching {
            BackgroundMedia.onSourceGone(
                this, "__player__"
            )
        }
        // The field is cleared before teardown so the PiP receiver and other readers of player see
        // null instead of a player being released.
        val captured = player
        player = null
        runCatching {
            DownloadPrompt.setPlayerSwitch(null)
            DownloadPrompt.setPlayerPause(null)
        }
        captured?.let {
            runCatching {
                // playWhenReady is cleared before stop so nothing restarts playback during
                // teardown.
                it.playWhenReady = false
                it.stop()
            }
            // Detach the surface first, then release.
            runCatching { it.clearVideoSurface() }
            // A release failure is recorded instead of crashing teardown.
            runCatching { it.release() }.onFailure { e ->
                CrashLog.record(this, "player release", e)
            }
        }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        SystemNav.onFocusChanged(this, hasFocus)
        // A requested PiP start waits until the window has focus; the extra is then
        // cleared so it does not trigger again.
        if (hasFocus && intent.getBooleanExtra(EXTRA_ENTER_PIP, false)) {
            val self = this
            // Posting defers the PiP request until the current focus callback has finished.
            window.decorView.post {
                try { self.enterPictureInPictureMode(self.pipParams()) } catch (_: Exception) {}
                // The extra is cleared even when entering PiP failed, so a later focus change does
                // not retry it.
                self.intent.putExtra(EXTRA_ENTER_PIP, false)
            }
        }
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CAN_DOWNLOAD = "can_download"
        const val EXTRA_ENTER_PIP = "enter_pip"
        const val EXTRA_REFERER = "referer"
        const val EXTRA_POSTER = "poster"
        const val EXTRA_AUDIO_URL = "audio_url"
        const val EXTRA_PLAYLIST = "playlist"
        const val EXTRA_PLAYLIST_TITLES = "playlist_titles"
        const val EXTRA_USER_AGENT = "user_agent"
        const val EXTRA_SOURCES = "sources"

        const val PIP_PLAY = "com.norletia.pro.player.PIP_PLAY"
        const val PIP_PAUSE = "com.norletia.pro.player.PIP_PAUSE"
        const val PIP_PREV = "com.norletia.pro.player.PIP_PREV"
        const val PIP_NEXT = "com.norletia.pro.player.PIP_NEXT"

        fun start(
            context: Context, url: String, title: String,
            canDownload: Boolean = true,
            enterPip: Boolean = false,
            referer: String? = null,
            poster: String? = null,
            audioUrl: String? = null,
            playlist: List<String>? = null,
            playlistTitles: List<String>? = null,
            sources: List<com.norletia.pro.media.PlayerQuality.Source>? = null,
            userAgent: String? = null
        ) {
            // Pre-warm DNS for the media host on a background thread; failures are ignored.
            runCatching {
                // The lookup runs on its own thread and its result is discarded. Only the resolver
                // cache is warmed.
                val host = Uri.parse(url).host
                if (!host.isNullOrBlank()) {
                    Thread {
                        runCatching { InetAddress.getAllByName(host) }
                    }.start()
                }
            }
            context.startActivity(
                Intent(context, MediaPlayerActivity::class.java).apply {
                    putExtra(EXTRA_URL, url)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_CAN_DOWNLOAD, canDownload)
                    putExtra(EXTRA_ENTER_PIP, enterPip)
                    if (!referer.isNullOrBlank()) putExtra(EXTRA_REFERER, referer)
                    if (!poster.isNullOrBlank()) putExtra(EXTRA_POSTER, poster)
                    if (!audioUrl.isNullOrBlank()) putExtra(EXTRA_AUDIO_URL, audioUrl)
                    // putStringArrayListExtra requires an ArrayList, so the list is copied into
                    // one.
                    if (!playlist.isNullOrEmpty()) putStringArrayListExtra(EXTRA_PLAYLIST, java.util.ArrayList(playlist))
                    if (!playlistTitles.isNullOrEmpty()) putStringArrayListExtra(EXTRA_PLAYLIST_TITLES, java.util.ArrayList(playlistTitles))
                    if (!sources.isNullOrEmpty()) putStringArrayListExtra(EXTRA_SOURCES, com.norletia.pro.media.PlayerQuality.encode(sources))
                    if (!userAgent.isNullOrBlank()) putExtra(EXTRA_USER_AGENT, userAgent)
                    // NEW_TASK lets callers start the player from a non-Activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }
    }
}
