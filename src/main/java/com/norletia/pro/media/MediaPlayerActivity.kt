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
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.annotation.OptIn
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.livetv.LiveHttp
import com.norletia.pro.livetv.LivePlayback
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.norletia.pro.ui.overlay.AlertDialog
import android.media.AudioManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.compose.foundation.rememberScrollState
import androidx.media3.ui.PlayerView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.ui.AspectRatioFrameLayout
import coil.compose.AsyncImage
import com.norletia.pro.downloads.DownloadPromptHost
import com.norletia.pro.music.ClarityMax
import kotlinx.coroutines.delay

/**
 * Owns the window side of playback: PiP, immersive bars, keep-screen-on, brightness and
 * notification commands. MediaPlayerScreen owns the player itself and passes it back through
 * onPlayerReady.
 */
class MediaPlayerActivity : ComponentActivity() {

    /**
     * Set from onPlayerReady once the screen has built its player, and nulled in onDestroy before
     * release. Every reader (pipReceiver, pipParams, onStop, onUserLeaveHint) handles null, so a
     * callback that arrives before the player exists or after teardown does nothing.
     */
    internal var player: ExoPlayer? = null
    // Whether the activity is currently in PiP; read by the player screen.
    private val pipState = mutableStateOf(false)
    // Handles the PiP window's previous / play / pause / next buttons.
    private val pipReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            // A PiP button tapped after teardown finds player null and is dropped.
            val p = player ?: return
            when (intent?.action) {
                PIP_PLAY -> p.play()
                PIP_PAUSE -> p.pause()
                // Restart-or-previous rule: in the first 3 s of an item that has a predecessor, go
                // back one item; otherwise restart at 0. For example, at 2_500 ms with a previous
                // item it moves back, and at 8_000 ms it seeks to 0.
                PIP_PREV -> if (p.hasPreviousMediaItem() && p.currentPosition < 3000) p.seekToPreviousMediaItem() else p.seekTo(0)
                // With no next item, the button skips 10 s forward, capped at the duration. For
                // example, at 50_000 of 55_000 the target 60_000 is cut to 55_000. When the
                // duration is not positive (unknown or live), the cap is Long.MAX_VALUE, so the
                // seek is not clamped here.
                PIP_NEXT -> if (p.hasNextMediaItem()) p.seekToNextMediaItem() else p.seekTo((p.currentPosition + 10_000).coerceAtMost(p.duration.takeIf { it > 0 } ?: Long.MAX_VALUE))
            }
            // Rebuilds the PiP actions so the middle button flips between Play and Pause after
            // each command.
            updatePipParams()
        }
    }

    // Brightness re-applied to the window on resume; values outside 0..1 leave it untouched.
    @Volatile
    var playerBrightness: Float = -1f

    // PiP parameters: aspect ratio from the current video size, previous / play-or-pause / next
    // actions, and on Android 12+ auto-enter armed only while playback is active.
    private fun pipParams(): PictureInPictureParams {
        // A missing player or an unknown video size passes 0 x 0 to PipMath.aspect, which supplies
        // the ratio for the PiP window.
        val v = player?.videoSize
        val pairAspect = com.norletia.pro.media.PipMath.aspect(v?.width ?: 0, v?.height ?: 0)
        val num = pairAspect.first
        val den = pairAspect.second
        // playWhenReady counts as playing too, so a buffering stream still shows Pause and keeps
        // auto-enter armed.
        val playing = player?.isPlaying == true || player?.playWhenReady == true
        // Request codes 81 to 84 keep each action's PendingIntent separate. Only one of Pause (82)
        // and Play (83) is in the list at any time, so the window always has three buttons.
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(num, den))
            .setActions(listOf(
                pipAction(this, PIP_PREV, android.R.drawable.ic_media_previous, "Previous", 81),
                if (playing) pipAction(this, PIP_PAUSE, android.R.drawable.ic_media_pause, "Pause", 82)
                else pipAction(this, PIP_PLAY, android.R.drawable.ic_media_play, "Play", 83),
                pipAction(this, PIP_NEXT, android.R.drawable.ic_media_next, "Next", 84)
            ))
        // setAutoEnterEnabled and setSeamlessResizeEnabled exist only from API 31, hence the
        // guard. On older releases PiP starts only through the enterPictureInPictureMode calls in
        // this class.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(playing).setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    // PiP button that broadcasts the given action back to pipReceiver inside this package.
    private fun pipAction(activity: MediaPlayerActivity, action: String, icon: Int, title: String, requestCode: Int): RemoteAction {
        // setPackage keeps the broadcast inside this app, which matches the RECEIVER_NOT_EXPORTED
        // registration in onCreate. FLAG_IMMUTABLE is required for PendingIntents on Android 12+.
        // FLAG_UPDATE_CURRENT refreshes an existing intent that has the same request code.
        val pending = PendingIntent.getBroadcast(activity, requestCode, Intent(action).setPackage(activity.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return RemoteAction(Icon.createWithResource(activity, icon), title, title, pending)
    }

    /**
     * Called from the PiP receiver and from the player listener whenever play state or video size
     * changes. Any throwable is swallowed, so a PiP refresh cannot crash playback.
     */
    internal fun updatePipParams() {
        try { setPictureInPictureParams(pipParams()) } catch (_: Throwable) {}
    }

    override fun onPause() {
        // Put shared window flags back as soon as the activity leaves the foreground.
        runCatching { GestureOverrides.resetWindow(window) }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Hides the system bars again on every resume, tagged "player-resume", since they may have
        // been shown while the activity was away.
        SystemNav.hide(this, "player-resume")
        // Re-apply the user's chosen playback brightness to the window.
        val brightness = playerBrightness
        // The -1f default fails the 0..1 check, so brightness is re-applied only after
        // applyBrightness has stored a value. GestureOverrides.brightnessAllowed receives the
        // current PiP flag as its last argument.
        if (brightness in 0f..1f && GestureOverrides.brightnessAllowed(false, true, true, isInPictureInPictureMode)) {
            runCatching {
                // The attributes are read, changed and assigned back because a LayoutParams change
                // takes effect only when it is set on the window again.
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
        // Tells LiveCheck that PiP is on or off under the key "player-pip". onDestroy sends false
        // under the same key, so the hold does not outlive the activity.
        try { LiveCheck.hold("player-pip", inPipMode) } catch (_: Throwable) {}
        // Written after the window reset and the LiveCheck update. The screen reads this flag to
        // drop its gesture layer and chrome while in PiP.
        pipState.value = inPipMode
        // Leaving PiP while the activity is no longer started (PiP window closed): stop playback.
        if (!inPipMode && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            runCatching { player?.pause() }
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn edge to edge. The player chrome adds its own status-bar and
        // navigation-bar padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keep the display awake while the player is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Every playback starts at decoder level 0.
        DecoderPrefs.level = 0
        // Only VIEW intents carrying a content:// or file:// URI are played directly.
        // For those the display name is resolved first so the title has a real filename.
        val contentUri = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW }
            ?.takeIf { uri -> (uri.scheme == "content" || uri.scheme == "file") }
        val contentTitle: String?
        val url = if (contentUri != null) {
            // The display-name query is wrapped because the provider may refuse or fail it. A
            // failure, an empty cursor or a null name falls back to the URI's last path segment,
            // and only when that is null to EXTRA_TITLE.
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
        // Local content is never offered for download. Remote URLs are downloadable unless the
        // caller passed false.
        val canDownload = contentUri == null &&
            intent.getBooleanExtra(EXTRA_CAN_DOWNLOAD, true)
        val enterPip = intent.getBooleanExtra(EXTRA_ENTER_PIP, false)
        val referer = intent.getStringExtra(EXTRA_REFERER)
        val posterUrl = intent.getStringExtra(EXTRA_POSTER)
        val audioUrl = intent.getStringExtra(EXTRA_AUDIO_URL)
        // Blank playlist entries are dropped before the screen looks up the start index. The
        // titles list is kept as sent and matched to entries by index.
        val playlist = intent.getStringArrayListExtra(EXTRA_PLAYLIST).orEmpty().filter { it.isNotBlank() }
        val titles = intent.getStringArrayListExtra(EXTRA_PLAYLIST_TITLES).orEmpty()
        val sources = com.norletia.pro.media.PlayerQuality.decode(intent.getStringArrayListExtra(EXTRA_SOURCES))
        val userAgent = intent.getStringExtra(EXTRA_USER_AGENT)
        // Returns before the PiP receiver is registered, so an empty launch finishes without any
        // registration to undo.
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
            // PendingIntents. A registration failure is ignored, and the PiP buttons then have no
            // effect.
            ContextCompat.registerReceiver(
                this, pipReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (_: Throwable) {}
        // pipState.value is read inside the content lambda, so a PiP change recomposes
        // MediaPlayerScreen with a new pipActive value.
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
                    BackgroundMedia.playerCommand = { cmd ->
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
                            // isPlaying is false while stalled, so a stall with playWhenReady set
                            // still counts as active. For example, playWhenReady true in
                            // STATE_BUFFERING reports active to the notification even though
                            // isPlaying is false.
                            val buffering = p.playWhenReady && p.playbackState == Player.STATE_BUFFERING
                            BackgroundMedia.onPlayerState(this@MediaPlayerActivity, isPlaying || buffering, title)
                            updatePipParams()
                        }

                        // A new video size changes the PiP aspect ratio, so the parameters are
                        // rebuilt.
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
        // Bars are hidden once at creation. onResume hides them again through SystemNav.
        hideSystemBars()
    }

    // Immersive mode: system bars hidden, shown transiently by a swipe.
    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Used by the chrome's PiP button. Unlike onUserLeaveHint, it tells the user with a toast when
     * PiP cannot start.
     */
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
        // Uses the same test as pipParams: playWhenReady alone counts, so a buffering stream can
        // still enter PiP when PlayerPip allows it.
        val playing = player?.isPlaying == true || player?.playWhenReady == true
        // PlayerPip.enterOnLeave gets the SDK level, the play state and isFinishing. A failed
        // entry is ignored silently here.
        if (com.norletia.pro.media.PlayerPip.enterOnLeave(Build.VERSION.SDK_INT, playing, isFinishing)) {
            runCatching { enterPictureInPictureMode(pipParams()) }
        }
    }

    override fun onStop() {
        super.onStop()
        // Window overrides are reset on every stop, before either early return below.
        runCatching { GestureOverrides.resetWindow(window) }
        if (isInPictureInPictureMode) return
        if (player?.playWhenReady == true) return
        player?.pause()
    }

    // Releases the player and every hook pointing at it; failures here must not throw.
    override fun onDestroy() {
        runCatching { GestureOverrides.resetWindow(window) }
        runCatching { LiveCheck.hold("player-pip", false) }
        // Unregistering throws when onCreate returned early on a blank URL and never registered
        // the receiver; runCatching absorbs that.
        runCatching { unregisterReceiver(pipReceiver) }
        // Drop the command hook so a stale lock-screen tap cannot hit a released ExoPlayer.
        BackgroundMedia.playerCommand = null
        // Tell the background media notification that the player source is gone.
        runCatching {
            BackgroundMedia.onSourceGone(
                this, "__player__"
            )
        }
        // The field is cleared before release, so pipReceiver and the lifecycle callbacks see null
        // instead of a released player. The local copy keeps the reference for the teardown below.
        val captured = player
        player = null
        runCatching {
            // The objects stored in these hooks by the screen's DisposableEffect hold this player;
            // clearing the hooks drops those references.
            DownloadPrompt.playerSwitch = null
            DownloadPrompt.playerPause = null
        }
        captured?.let {
            runCatching {
                // Playback is halted before release, so it stops even if release fails later. Each
                // step has its own runCatching, so one failure does not skip the rest.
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
        // super.onDestroy runs last, after all player and hook teardown.
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        SystemNav.onFocusChanged(this, hasFocus)
        // A requested PiP start waits until the window has focus; the extra is then
        // cleared so it does not trigger again.
        if (hasFocus && intent.getBooleanExtra(EXTRA_ENTER_PIP, false)) {
            val self = this
            // Posting runs the PiP request on a later turn of the UI thread, not inside the focus
            // callback itself.
            window.decorView.post {
                try { self.enterPictureInPictureMode(self.pipParams()) } catch (_: Exception) {}
                // Cleared after the attempt whether or not it succeeded, so later focus gains do
                // not try again.
                self.intent.putExtra(EXTRA_ENTER_PIP, false)
            }
        }
    }

    /**
     * The extra keys are shared by start() and onCreate. The PIP_* strings are the broadcast
     * actions used both for the button PendingIntents and for the receiver's filter.
     */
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

        /**
         * Callers launch the player here. onCreate reads back exactly these extras and treats
         * absent ones as null, or as true for can-download and false for enter-PiP.
         */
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
                // A URL without a host, such as a blank or relative one, skips the lookup.
                val host = Uri.parse(url).host
                if (!host.isNullOrBlank()) {
                    // The lookup runs on a plain thread and its result is discarded; only
                    // resolving the host ahead of the player's first request matters.
                    Thread {
                        runCatching { InetAddress.getAllByName(host) }
                    }.start()
                }
            }
            // FLAG_ACTIVITY_NEW_TASK lets callers pass a context that is not an activity.
            context.startActivity(
                Intent(context, MediaPlayerActivity::class.java).apply {
                    putExtra(EXTRA_URL, url)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_CAN_DOWNLOAD, canDownload)
                    putExtra(EXTRA_ENTER_PIP, enterPip)
                    // Blank optional values are not written, so onCreate reads them back as null
                    // rather than as empty strings.
                    if (!referer.isNullOrBlank()) putExtra(EXTRA_REFERER, referer)
                    if (!poster.isNullOrBlank()) putExtra(EXTRA_POSTER, poster)
                    if (!audioUrl.isNullOrBlank()) putExtra(EXTRA_AUDIO_URL, audioUrl)
                    // Lists are copied into ArrayList because the string-list extra API takes that
                    // type. Sources are flattened to strings by PlayerQuality.encode and restored
                    // by PlayerQuality.decode in onCreate.
                    if (!playlist.isNullOrEmpty()) putStringArrayListExtra(EXTRA_PLAYLIST, java.util.ArrayList(playlist))
                    if (!playlistTitles.isNullOrEmpty()) putStringArrayListExtra(EXTRA_PLAYLIST_TITLES, java.util.ArrayList(playlistTitles))
                    if (!sources.isNullOrEmpty()) putStringArrayListExtra(EXTRA_SOURCES, com.norletia.pro.media.PlayerQuality.encode(sources))
                    if (!userAgent.isNullOrBlank()) putExtra(EXTRA_USER_AGENT, userAgent)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }
    }
}

/**
 * Returns the WebView cookie string for url, or null when there is none, when it is blank, or when
 * CookieManager throws.
 */
private fun cookieHeaderFor(url: String): String? = runCatching {
    CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }
}.getOrNull()

/**
 * Builds the [MediaItem] for [url]. Live sessions take the MIME type from [LiveHttp];
 * other URLs get it guessed from manifest-looking tokens or the file extension,
 * unless [isDash] is set, in which case no MIME type is pinned.
 */
internal fun buildMediaItem(session: LivePlayback.Session?, url: String, isHls: Boolean, isDash: Boolean = false): MediaItem {
    val trimmed = url.trim()
    val parsed = Uri.parse(trimmed)
    // Token checks run on the lowercased URL, so ".M3U8" and "Format=M3U8" match as well.
    val low = url.lowercase()
    val builder = MediaItem.Builder().setUri(parsed)
    // Direct URLs often hide the format in a query string or path ("format=m3u8",
    // "/playlist.m3u", "/hls/", "index.m3u8?…"), so any manifest-looking token counts
    // as HLS (or DASH for .mpd / /dash/), and only otherwise is the MIME type guessed
    // from the file extension.
    val extraMime = if (session != null && !isDash && !isHls) LiveHttp.mime(url, LiveCheck.kindOf(url)) else null
    // A live session asks LiveHttp for the type, using LiveCheck's kind for the URL. When that
    // returns null, the URL falls through to the token and extension guesses below.
    if (extraMime != null) {
        builder.setMimeType(extraMime)
    } else if (!isDash) {
        val looksDash = !isHls && (low.contains(".mpd") || low.contains("/dash/"))
        val looksHls = !isHls && (
            low.contains(".m3u8") || low.contains("/hls/") ||
            low.contains("format=m3u8") || low.contains("playlist.m3u") ||
            low.contains("m3u8") || low.contains("mpegurl")
        )
        if (looksHls) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        } else if (looksDash) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD)
        } else if (low.endsWith(".mp4") || low.contains("video/mp4")) {
            // The extension tests use endsWith. So ...clip.mp4 gets VIDEO_MP4, but
            // ...clip.mp4?token=1 gets no MIME type, and ExoPlayer then detects the container from
            // the data.
            builder.setMimeType(MimeTypes.VIDEO_MP4)
        } else if (low.endsWith(".webm")) {
            builder.setMimeType(MimeTypes.VIDEO_WEBM)
        } else if (low.endsWith(".mp3")) {
            builder.setMimeType(MimeTypes.AUDIO_MPEG)
        }
    }
    return builder.build()
}

@OptIn(UnstableApi::class)
internal fun buildHttpFactory(session: LivePlayback.Session?, pageUrl: String?, ua: String, src0: String): DefaultHttpDataSource.Factory {
    // Live sessions take headers and user agent from LiveHttp for the session's current stream.
    // Their timeouts are shorter (15 s connect, 20 s read) than for page media (20 s, 30 s), and
    // the page referer and cookies are not used.
    if (session != null) {
        val base = LiveHttp.headers(session.current)
        return DefaultHttpDataSource.Factory()
            .setUserAgent(LiveHttp.userAgent(session.current, RequestHeaders.webViewUserAgent))
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
            .setDefaultRequestProperties(base)
    }
    // Non-live playback: mirror a browser <video> request with referer, origin,
    // accept and cookie headers.
    val refererUrl = pageUrl?.takeIf { it.isNotBlank() } ?: src0
    // The Sec-Fetch-* values describe a cross-site no-cors video fetch, as a browser sends for a
    // video element.
    val props = linkedMapOf(
        "Accept" to "*/*",
        "Accept-Language" to "en-US,en;q=0.9",
        "Connection" to "keep-alive",
        "Sec-Fetch-Dest" to "video",
        "Sec-Fetch-Mode" to "no-cors",
        "Sec-Fetch-Site" to "cross-site",
    )
    props["Referer"] = refererUrl
    runCatching {
        val u = Uri.parse(refererUrl)
        if (!u.scheme.isNullOrBlank() && !u.host.isNullOrBlank()) props["Origin"] = "${u.scheme}://${u.host}"
    }
    cookieHeaderFor(src0)?.let { props["Cookie"] = it }
    // Cookies for the media URL take priority. The page's cookies are used only when the media URL
    // has none and both are on the same host.
    cookieHeaderFor(refererUrl)?.let { if (!props.containsKey("Cookie") && Uri.parse(refererUrl).host.equals(Uri.parse(src0).host, ignoreCase = true)) props["Cookie"] = it }
    // Cross-protocol redirects are allowed, so a redirect from https to http, or the reverse, is
    // followed.
    return DefaultHttpDataSource.Factory()
        .setUserAgent(ua)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(20_000).setReadTimeoutMs(30_000)
        .setDefaultRequestProperties(props)
}

/**
 * Records the tap time on PlayerDownload before acting. A Prompt also sets showQualityMenu, which
 * keeps the chrome from auto-hiding until DownloadPrompt.player becomes null.
 */
private fun onPlayerDownloadTap(context: Context, showQualityMenu: MutableState<Boolean>, action: PlayerDownload.Action) {
    PlayerDownload.lastTapAt = SystemClock.uptimeMillis()
    when (action) {
        is PlayerDownload.Action.Prompt -> {
            showQualityMenu.value = true
            DownloadPrompt.show(action.request)
        }
        is PlayerDownload.Action.Toast ->
            Notices.toast(context, action.message)
    }
}

// Clamps the level, applies it to the activity window and shows it as an on-screen hint.
internal fun applyBrightness(context: Context, brightness: MutableFloatState, osdText: MutableState<String>, level: Float) {
    // The 0.05 floor stops the window from being set fully dark. For example, a level of -0.2
    // becomes 0.05 and shows "Brightness 5%", and 1.4 becomes 1.0 and shows 100%.
    val clamped = level.coerceIn(0.05f, 1.0f)
    // The value is also stored on the activity, so onResume can apply it again after the window
    // was reset.
    brightness.floatValue = clamped
    (context as? MediaPlayerActivity)?.playerBrightness = clamped
    (context as? ComponentActivity)?.window?.let { window ->
        val attributes = window.attributes
        attributes.screenBrightness = clamped
        window.attributes = attributes
    }
    osdText.value = "Brightness ${(clamped * 100).toInt()}%"
}

/**
 * Dialog listing the supported video track variants of the current stream and its alternative
 * sources; [onDone] is called when the dialog should close.
 */
@OptIn(UnstableApi::class)
@Composable
private fun PlayerQualityDialog(
    player: ExoPlayer,
    sources: List<PlayerQuality.Source>,
    playingUrl: String,
    onPickSource: (PlayerQuality.Source) -> Unit,
    onDone: (String) -> Unit,
) {
    // Track groups are read once when the dialog opens; track changes while it is open do not
    // refresh the list.
    val groups = remember { player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO } }
    // Each supported video track becomes one entry. Entries with the same height and bitrate
    // collapse to the first one, and the rest are ordered by height, then bitrate, highest first.
    // For example, 720p/3 Mbps, 1080p/5 Mbps, 720p/3 Mbps and 720p/1.5 Mbps give 1080p/5, 720p/3,
    // 720p/1.5.
    val variants = remember(groups) {
        groups
            .flatMap { g ->
                (0 until g.length).filter { g.isTrackSupported(it) }.map { Triple(g, it, g.getTrackFormat(it)) }
            }
            .distinctBy { it.third.height to it.third.bitrate }
            .sortedWith(compareByDescending<Triple<Tracks.Group, Int, androidx.media3.common.Format>> { it.third.height }
                .thenByDescending { it.third.bitrate })
    }
    val srcs = remember(sources) { PlayerQuality.sorted(sources) }
    // These two flags decide whether Auto, Best or a locked variant gets the filled marker. They
    // are read again on each composition.
    val forceBitrate = player.trackSelectionParameters.forceHighestSupportedBitrate
    val videoOverridden = player.trackSelectionParameters.overrides.keys.any { it.type == C.TRACK_TYPE_VIDEO }

    AlertDialog(
        onDismissRequest = { onDone("") },
        confirmButton = { TextButton(onClick = { onDone("") }) { Text("Close") } },
        title = { Text("Stream quality") },
        text = {
            Column(
                modifier = androidx.compose.ui.Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            ) {
                // The stream choices appear only when there is more than one variant to pick from.
                if (variants.size > 1) {
                    Text("Stream", fontWeight = FontWeight.SemiBold)
                    // Auto clears any video override and the force-highest flag, which hands the
                    // choice back to adaptive selection. Its message is empty, so the caller shows
                    // no HUD.
                    TextButton(onClick = {
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .setForceHighestSupportedBitrate(false)
                            .build()
                        onDone("")
                    }) { Text(if (!forceBitrate && !videoOverridden) "● Auto (adaptive)" else "○ Auto (adaptive)") }
                    // Best keeps adaptive selection but forces the highest supported bitrate.
                    // Overrides are cleared first, so a locked variant does not take precedence
                    // over it.
                    TextButton(onClick = {
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .setForceHighestSupportedBitrate(true)
                            .build()
                        onDone("$PICKED_PREFIX Best (highest bitrate)")
                    }) { Text(if (forceBitrate && !videoOverridden) "● Best (highest bitrate)" else "○ Best (highest bitrate)") }
                    variants.forEach { (g, ti, fmt) ->
                        val label = PlayerMath.trackLabel(fmt.height, fmt.bitrate, fmt.language, false, null)
                        // Picking a variant pins that track with an override and turns
                        // force-highest off. When the dialog is reopened, the variant shows as
                        // "(locked)".
                        TextButton(onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .setForceHighestSupportedBitrate(false)
                                .setOverrideForType(
                                    TrackSelectionOverride(g.mediaTrackGroup, ti),
                                )
                                .build()
                            onDone("$PICKED_PREFIX $label")
                        }) {
                            // Requires an active video override, so under Auto or Best the track
                            // that is currently playing is not marked.
                            val selected = videoOverridden && g.isTrackSelected(ti)
                            Text(if (selected) "● $label (locked)" else "○ $label")
                        }
                    }
                }
                // Alternative sources, shown unless the only one is the stream already playing.
                if (srcs.size > 1 || (srcs.size == 1 && srcs[0].url != playingUrl)) {
                    if (variants.size > 1) Spacer(Modifier.height(8.dp))
                    Text("Sources", fontWeight = FontWeight.SemiBold)
                    // The section is hidden only when its single source is the URL already
                    // playing. Tapping a source calls onPickSource and then closes the dialog.
                    srcs.forEach { source ->
                        TextButton(onClick = {
                            onPickSource(source)
                            onDone("")
                        }) {
                            // The height comes from streamHeight, and only when that is null from
                            // remoteReHeight. Each value is remembered per source URL.
                            val height = remember(source.url) { source.streamHeight() } ?: remember(source.url) { source.remoteReHeight() }
                            // For example, height 720 and label "Mirror" give "720p — Mirror".
                            // With no height, the label is left as is.
                            val label = height?.let { "${it}p — ${source.label}" } ?: source.label
                            val current = source.url == playingUrl
                            Text(if (current) "● $label" else "○ $label")
                        }
                    }
                }
                // Shown when neither section offers a choice. A single known positive height is
                // printed, for example "(1080p)".
                if (variants.size <= 1 && srcs.size <= 1) {
                    val h = variants.firstOrNull()?.third?.height
                    Text(if (h != null && h > 0) "This video has a single quality (${h}p)." else "This video has a single quality.", fontSize = 13.sp)
                }
            }
        },
    )
}

/**
 * Sets the music stream volume from a vertical swipe. The target is computed from the volume
 * snapshotted into [savedVolume] on the first move; a non-zero volume unmutes the player
 * if [wasMuted] is set.
 */
internal fun applyVolumeSwipe(
    am: AudioManager,
    player: ExoPlayer,
    savedVolume: MutableIntState,
    wasMuted: MutableState<Boolean>,
    lastOverlay: MutableState<String>,
    totalDrag: Float,
    dim: Float,
) {
    // coerceAtLeast(1) keeps the percentage division below from dividing by zero when the stream
    // reports no volume steps.
    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // A negative savedVolume marks a fresh swipe; the screen starts it at -1. The first move takes
    // a snapshot of the current volume, so every later move is measured from the same base instead
    // of adding up.
    if (savedVolume.intValue < 0) savedVolume.intValue = am.getStreamVolume(AudioManager.STREAM_MUSIC)
    val newVol = PlayerMath.volumeTarget(savedVolume.intValue, max, totalDrag, dim)
    // The call is skipped when the level is unchanged. Flags 0 ask for no system volume UI, and
    // failures are ignored.
    if (newVol != am.getStreamVolume(AudioManager.STREAM_MUSIC)) {
        try { am.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0) } catch (_: Throwable) {}
    }
    // Raising the volume above zero while muted sets the player's own volume back to 1.
    if (newVol > 0 && wasMuted.value) {
        wasMuted.value = false
        player.volume = 1f
    }
    // Shows an integer percent of the stream maximum. For example, newVol 7 of max 15 gives 700 /
    // 15 = 46%.
    lastOverlay.value = "🔊 Volume ${(newVol * 100 / max)}%"
}

fun getLevel(state: MutableState<Float>): Float = state.value
fun setLevel(state: MutableState<Float>, value: Float) { state.value = value }

private fun getSwipeStartPosition(state: MutableLongState): Long = state.longValue

/**
 * Seeks from a horizontal swipe: the target is computed from the position at swipe start,
 * using the player's duration or [fallbackDuration] when the player reports none.
 */
fun seekBySwipe(
    player: ExoPlayer,
    swipeStartMs: MutableLongState,
    fallbackDuration: MutableLongState,
    seekTargetMs: MutableLongState,
    label: MutableState<String>,
    dragFraction: Float,
) {
    // A negative swipeStartMs marks a new swipe. The first call pins the position, so every later
    // target is relative to where the swipe began.
    if (swipeStartMs.longValue < 0) swipeStartMs.longValue = player.currentPosition
    // A duration that is not positive (unknown or live) falls back to the caller's
    // fallbackDuration value.
    val dur = player.duration.takeIf { it > 0 } ?: fallbackDuration.longValue
    val target = PlayerMath.seekTarget(swipeStartMs.longValue, dragFraction, dur)
    // For example, start 60_000 and target 75_500 give deltaMs 15_500 and the label "» +15s  "
    // followed by formatTime(75_500). A target of 48_200 gives "« −11s  ", because abs(-11_800) /
    // 1000 truncates to 11.
    val deltaMs = target - swipeStartMs.longValue
    // Only the preview target is stored; no seek happens here.
    seekTargetMs.longValue = target
    label.value = buildString {
        append(if (deltaMs >= 0) "»" else "«")
        append(" ")
        append(if (deltaMs >= 0) "+" else "−")
        append(kotlin.math.abs(deltaMs) / 1000)
        append("s  ")
        append(formatTime(target))
    }
}

private fun getFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Switch the stream to another quality [url] (optionally merged with alternate audio [altAudioUrl]),
 * resuming at the same position and play/pause state.
 */
fun switchTo(
    player: ExoPlayer,
    context: android.content.Context,
    session: LivePlayback.Session?,
    userAgent: String,
    cookie: String,
    currentUrl: MutableState<String>,
    errorBanner: MutableState<String>,
    url: String,
    altAudioUrl: String?,
) {
    // Position and play intent are captured before the source is replaced. The new source then
    // starts at pos, and playWhenReady is set back.
    val pos = player.currentPosition
    val wasPlaying = player.playWhenReady
    try {
        // A new source factory is built, so the request headers are made for the new URL.
        val mediaSourceFactory = DefaultMediaSourceFactory(context).setDataSourceFactory(
            DefaultDataSource.Factory(context, buildHttpFactory(session, userAgent, cookie, url)),
        )
        // With an alternate audio URL, video and audio load as separate sources that are merged
        // into one timeline.
        val source: MediaSource = if (!altAudioUrl.isNullOrBlank()) {
            MergingMediaSource(
                mediaSourceFactory.createMediaSource(buildMediaItem(session, url, false)),
                mediaSourceFactory.createMediaSource(buildMediaItem(session, altAudioUrl, false)),
            )
        } else {
            mediaSourceFactory.createMediaSource(buildMediaItem(session, url, false))
        }
        // setMediaSource replaces the player's whole item list, so any playlist becomes this one
        // source.
        player.setMediaSource(source, pos)
        player.prepare()
        player.playWhenReady = wasPlaying
        // Updated only when nothing above threw, so a failed switch leaves the previous URL
        // recorded as playing.
        currentUrl.value = url
    } catch (_: Throwable) {
        // Report the failure instead of breaking the player.
        errorBanner.value = "Can't switch quality"
    }
}

private fun formatTime(ms: Long): String = PlayerMath.formatTime(ms)

// Track selection dialog for the player and small state setter helpers
// used by the media player screen.

@Composable
private fun PlayerTracksDialog(
    player: ExoPlayer,
    onDone: (String) -> Unit,
) {
    // Track groups are captured once when the dialog opens.
    val groups = remember { player.currentTracks.groups }
    // Only video and audio groups get rows; text and other track types are not listed.
    val videoGroups = groups.filter { it.type == C.TRACK_TYPE_VIDEO }
    val audioGroups = groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    AlertDialog(
        onDismissRequest = { onDone("") },
        title = { Text("Track selection") },
        confirmButton = {
            TextButton(onClick = { onDone("") }) { Text("Close") }
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text("Quality", fontWeight = FontWeight.SemiBold)
                // Auto here clears only video overrides. Unlike the quality dialog, it leaves
                // force-highest-bitrate as it was.
                TextButton(onClick = {
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .build()
                    onDone("Auto")
                }) { Text("Auto") }
                videoGroups.forEach { group ->
                    for (i in 0 until group.length) {
                        // Unsupported tracks are skipped, so a group whose tracks are all
                        // unsupported adds no rows and also does not trigger the single-quality
                        // note.
                        if (!group.isTrackSupported(i)) continue
                        val fmt = group.getTrackFormat(i)
                        val label = PlayerMath.trackLabel(fmt.height, fmt.bitrate, fmt.language, false, null)
                        // An override replaces any earlier override of the same track type, video
                        // here and audio below.
                        TextButton(onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                .build()
                            onDone(label)
                        }) {
                            // Bold marks the track the player has selected now, whether by
                            // override or by adaptive choice.
                            Text(label, fontWeight = if (group.isTrackSelected(i)) FontWeight.Bold else null)
                        }
                    }
                }
                if (videoGroups.isEmpty()) {
                    Text(
                        text = "This stream has a single quality.",
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text("Audio track", fontWeight = FontWeight.SemiBold)
                audioGroups.forEach { group ->
                    for (i in 0 until group.length) {
                        if (!group.isTrackSupported(i)) continue
                        val fmt = group.getTrackFormat(i)
                        // Audio labels pass height 0, the audio flag and the track's own label to
                        // PlayerMath.trackLabel.
                        val label = PlayerMath.trackLabel(0, fmt.bitrate, fmt.language, true, fmt.label)
                        TextButton(onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                .build()
                            onDone(label)
                        }) {
                            Text(label, fontWeight = if (group.isTrackSelected(i)) FontWeight.Bold else null)
                        }
                    }
                }
                if (audioGroups.isEmpty()) {
                    Text("No separate audio tracks.", fontSize = 12.sp)
                }
            }
        },
    )
}

/**
 * One-line writers for the screen's state holders. Each stores the given value into the holder it
 * receives.
 */
private fun mediaPlayerScreenLambda15(h: androidx.compose.runtime.MutableLongState, v: Long) { h.longValue = v }
private fun mediaPlayerScreenLambda18(dur: androidx.compose.runtime.MutableLongState, v: Long) { dur.longValue = v }
internal fun setPlayerAspect(aspect: MutableState<PlayerMath.Aspect>, value: PlayerMath.Aspect) { aspect.value = value }
internal fun setPlayerDurationMs(dur: androidx.compose.runtime.MutableLongState, v: Long) { dur.longValue = v }
internal fun setPlayerPositionMs(pos: androidx.compose.runtime.MutableLongState, v: Long) { pos.longValue = v }
internal fun mediaPlayerScreenLambda39(isPlaying: MutableState<Int?>, v: Int?) { isPlaying.value = v }
private fun setPlayerSubtitle(subtitle: MutableState<String>, v: String) { subtitle.value = v }
internal fun setPlayerBufferedPercent(buffer: androidx.compose.runtime.MutableIntState, v: Int) { buffer.intValue = v }
internal fun mediaPlayerScreenLambda70(s: androidx.compose.runtime.MutableLongState, v: Long) { s.longValue = v }
private fun setPlayerStatus(status: MutableState<String>, v: String) { status.value = v }
private fun setPlayerViewRef(view: MutableState<PlayerView?>, v: PlayerView) { view.value = v }
private fun mediaPlayerScreenLambda82(subtitle: MutableState<String>, v: String) { subtitle.value = v }
internal fun setPlayerTrackLabel(trackLabel: MutableState<String>, v: String) { trackLabel.value = v }
internal fun setPinchZoomState(pinch: MutableState<PinchZoom.State>, value: PinchZoom.State) { pinch.value = value }
internal fun setControlsRevealMs(controlsRevealMs: androidx.compose.runtime.MutableLongState, v: Long) { controlsRevealMs.longValue = v }
internal fun setHoldUntilMs(holdUntilMs: androidx.compose.runtime.MutableLongState, v: Long) { holdUntilMs.longValue = v }
internal fun setMotionPx(motionPx: androidx.compose.runtime.MutableFloatState, v: Float) { motionPx.floatValue = v }
private fun setSwipeAppliedPos(swipeAppliedPos: androidx.compose.runtime.MutableFloatState, v: Float) { swipeAppliedPos.floatValue = v }
private fun setHdrInfo(hdrInfo: MutableState<String>, v: String) { hdrInfo.value = v }
internal fun setVolShowUntilMs(volShowUntilMs: androidx.compose.runtime.MutableLongState, v: Long) { volShowUntilMs.longValue = v }
internal fun setDragMode(dragMode: MutableState<DragMode>, value: DragMode) { dragMode.value = value }
internal fun setDragStartPos(dragStartPos: androidx.compose.runtime.MutableFloatState, v: Float) { dragStartPos.floatValue = v }
internal fun setDragStartVol(dragStartVol: androidx.compose.runtime.MutableFloatState, v: Float) { dragStartVol.floatValue = v }
internal fun setDragStartVolShowUntilMs(dragStartVolShowUntilMs: androidx.compose.runtime.MutableLongState, v: Long) { dragStartVolShowUntilMs.longValue = v }
internal fun setDragHoldGen(dragHoldGen: androidx.compose.runtime.MutableIntState, v: Int) { dragHoldGen.intValue = v }
internal fun setDragBaseRate(dragBaseRate: androidx.compose.runtime.MutableFloatState, v: Float) { dragBaseRate.floatValue = v }
internal fun setDragStartSeek(dragStartSeek: androidx.compose.runtime.MutableLongState, v: Long) { dragStartSeek.longValue = v }

/**
 * The in-app player: ExoPlayer over the page's headers (or a live channel's), gestures for volume,
 * brightness, seek, pinch-zoom and rotation, and menus for speed, aspect, quality, tracks,
 * subtitles, loop / A-B, sleep timer, screenshot and loudness boost.
 */
@OptIn(UnstableApi::class)
@Composable
fun MediaPlayerScreen(
    pipActive: Boolean,
    url: String,
    title: String,
    canDownload: Boolean,
    referer: String?,
    posterUrl: String?,
    audioUrl: String?,
    playlist: List<String>,
    playlistTitles: List<String>,
    qualitySources: List<PlayerQuality.Source>,
    userAgent: String?,
    onPlayerReady: (ExoPlayer) -> Unit,
    onClose: () -> Unit,
    onPip: () -> Unit,
    onRotate: () -> Unit,
    onSetOrientation: (PlayerMath.Orientation) -> Unit,
) {
    val context = LocalContext.current
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // A live channel started from Live TV carries its stream list; other URLs have none.
    val live = remember(url) { LivePlayback.forUrl(url) }
    // The user agent is the caller's value if not blank, else the WebView user agent, else
    // LiveHttp.FALLBACK_UA.
    val chromeUa = userAgent?.takeIf { it.isNotBlank() } ?: RequestHeaders.webViewUserAgent ?: LiveHttp.FALLBACK_UA
    // Keyed on url alone, so a new referer or user agent for the same url keeps the old factory.
    val httpFactory = remember(url) { buildHttpFactory(live, referer, chromeUa, url) }
    // playingUrl follows the stream actually playing, through item transitions and source
    // switches. url stays the launch URL and keys the player.
    val playingUrl = remember { mutableStateOf(url) }
    val currentTitle = remember { mutableStateOf(title) }
    // The player is rebuilt only when url changes. DecoderPrefs supplies the renderers factory and
    // the codec selector.
    val exo = remember(url) {
        val msf = DefaultMediaSourceFactory(context).setDataSourceFactory(DefaultDataSource.Factory(context, httpFactory))
        ExoPlayer.Builder(context, DecoderPrefs.factory(context).setMediaCodecSelector(DecoderPrefs.selector))
            .setMediaSourceFactory(msf).build().also { p ->
                val start = playlist.indexOf(url)
                // For example, playlist [a, b, c] launched with url b queues all three and starts
                // at index 1 from 0 ms. Launched with url d, or with a one-item list, only the
                // single URL plays.
                if (playlist.size > 1 && start >= 0) {
                    // The whole list is queued so next / previous walk it; titles ride in the metadata.
                    p.setMediaItems(playlist.mapIndexed { i, u ->
                        buildMediaItem(live, u, false).buildUpon().setMediaMetadata(
                            MediaMetadata.Builder().setTitle(playlistTitles.getOrNull(i) ?: MediaDownloadHelper.guessName(u)).build()).build()
                    }, start, 0L)
                } else if (!audioUrl.isNullOrBlank()) {
                    // The separate audio URL is used only outside the playlist path.
                    p.setMediaSource(MergingMediaSource(
                        msf.createMediaSource(buildMediaItem(live, url, false)),
                        msf.createMediaSource(buildMediaItem(live, audioUrl, false))))
                } else p.setMediaItem(buildMediaItem(live, url, false))
                // Prepared and set to play at once, so playback starts as soon as the first item
                // is ready.
                p.prepare()
                p.playWhenReady = true
            }
    }
    val fx = remember { PlayerFx() }
    // The effect returns PlayerFxDisposer(fx), so its dispose runs when this screen leaves
    // composition.
    DisposableEffect(fx) { PlayerFxDisposer(fx) }

    // Screen state, held as state objects so the gesture and menu handlers can write them.
    val chromeVisible = remember { mutableStateOf(true) }
    // Updated on every touch, so the auto-hide effect restarts its 3.5 s delay.
    val chromeTouchAt = remember { mutableLongStateOf(0L) }
    val locked = remember { mutableStateOf(false) }
    val gestureHud = remember { mutableStateOf("") }
    val aspect = remember { mutableStateOf(PlayerMath.Aspect.FIT) }
    val zoom = remember { mutableStateOf(PinchZoom.State()) }
    val zoomHudAt = remember { mutableLongStateOf(0L) }
    val twoFingerTapAt = remember { mutableLongStateOf(0L) }
    val rot3d = remember { mutableStateOf(0f) }
    val speed = remember { mutableFloatStateOf(1f) }
    val loop = remember { mutableStateOf(false) }
    // -1 marks an unset A or B point.
    val abA = remember { mutableLongStateOf(-1L) }
    val abB = remember { mutableLongStateOf(-1L) }
    val sleepMin = remember { mutableIntStateOf(0) }
    // Wall-clock time (System.currentTimeMillis) at which the ticker pauses playback; 0 means the
    // timer is off.
    val sleepAt = remember { mutableLongStateOf(0L) }
    val subtitlesOn = remember { mutableStateOf(true) }
    val pos = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val buffer = remember { mutableIntStateOf(0) }
    val playing = remember { mutableStateOf(true) }
    val buffering = remember { mutableStateOf(true) }
    val firstFrame = remember { mutableStateOf(false) }
    val statusError = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    val retry = remember { mutableStateOf<(() -> Unit)?>(null) }
    val trackLabel = remember { mutableStateOf("") }
    val showMore = remember { mutableStateOf(false) }
    val showSpeedMenu = remember { mutableStateOf(false) }
    val showAspectMenu = remember { mutableStateOf(false) }
    val showSleep = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showTracks = remember { mutableStateOf(false) }
    val showPro = remember { mutableStateOf(false) }
    val showQualityMenu = remember { mutableStateOf(false) }
    val boostPct = remember { mutableStateOf(100) }
    val boostWarned = remember { mutableStateOf(false) }
    val boostWarn = remember { mutableStateOf<Int?>(null) }
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }
    // Drag state: one gesture mode per drag, with its starting values.
    val accumDx = remember { mutableFloatStateOf(0f) }
    val accumDy = remember { mutableFloatStateOf(0f) }
    val dragMode = remember { mutableStateOf(DragMode.NONE) }
    // The -1 values mean nothing has been captured yet for the current drag. The drag-start
    // handler receives these holders so each drag can begin from a clean state.
    val volStart = remember { mutableIntStateOf(-1) }
    val muted = remember { mutableStateOf(false) }
    val brightStart = remember { mutableFloatStateOf(-1f) }
    val brightness = remember { mutableFloatStateOf(0.5f) }
    val seekBaseMs = remember { mutableLongStateOf(-1L) }
    val seekPreviewMs = remember { mutableLongStateOf(-1L) }

    DisposableEffect(exo) {
        // The player is handed to the activity before the hooks and the listener are set, so PiP
        // and notification controls can reach it from the start.
        onPlayerReady(exo)
        // The download prompt on the player page switches quality in this player and pauses it.
        DownloadPrompt.playerSwitch = MediaPlayerSourceSwitch(exo, context, live, referer ?: url, chromeUa, playingUrl, gestureHud)
        DownloadPrompt.playerPause = MediaPlayerPause(exo)
        // The retry counter lives in this effect, so it starts at 0 for each new player. A
        // rendered first frame also resets it, so a stream that played before gets all the retries
        // again on a later failure.
        var retries = 0
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() { firstFrame.value = true; retries = 0 }
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
            override fun onPlaybackStateChanged(state: Int) { buffering.value = state == Player.STATE_BUFFERING }
            // Playlist transitions update the title (when the metadata has one) and playingUrl, so
            // download and quality actions target the current item.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                mediaItem?.mediaMetadata?.title?.let { currentTitle.value = it.toString() }
                mediaItem?.localConfiguration?.uri?.let { playingUrl.value = it.toString() }
            }
            override fun onPlayerError(error: PlaybackException) {
                // The position at failure goes to every recovery path, so playback can resume from
                // there.
                val at = exo.currentPosition
                val nextLive = live?.next()
                val cur = playingUrl.value
                // A live channel's next stream always wins when one exists. Otherwise there are up
                // to three retries, and the third is only for https. For example, an https URL
                // shows the error on its fourth failure, and an http URL on its third.
                when {
                    // A live channel moves on to its next stream.
                    live != null && nextLive != null -> PlayerErrorRestartLive(httpFactory, nextLive, exo, firstFrame, statusError, live).invoke()
                    // Then the same URL without a guessed container, then (https only) over http.
                    retries == 0 -> { retries++; PlayerErrorRetryPlayUrl(exo, cur, at, live).invoke() }
                    retries == 1 -> { retries++; PlayerErrorRetryUrl(exo, cur, at, live).invoke() }
                    retries == 2 && cur.startsWith("https://") -> { retries++; PlayerErrorRetryHttpUrl(exo, "http://" + cur.removePrefix("https://"), at, live).invoke() }
                    else -> {
                        statusError.value = true
                        errorText.value = "Can't play this video (${error.errorCodeName})"
                        // The error overlay offers Retry only while retry.value holds this action.
                        retry.value = PlayerErrorRetry(exo, at, firstFrame, statusError)
                    }
                }
            }
        }
        exo.addListener(listener)
        // The listener is removed when the player changes or the screen leaves composition.
        onDispose { exo.removeListener(listener); MediaPlayerDisposeEffect().dispose() }
    }

    // Position, buffer, A-B loop and sleep timer ticker.
    LaunchedEffect(exo) {
        // Ticks every 250 ms for as long as this player is composed. The loop ends only when the
        // effect is cancelled.
        while (true) {
            setPlayerPositionMs(pos, exo.currentPosition)
            // An unknown (negative) duration is stored as 0. That disables the seek bar and shows
            // LIVE.
            setPlayerDurationMs(durationMs, exo.duration.coerceAtLeast(0L))
            setPlayerBufferedPercent(buffer, exo.bufferedPercentage)
            // Loops only when both points are set and B is after A. For example, with A 10_000 and
            // B 25_000, a tick at 25_120 seeks back to 10_000. Because ticks are 250 ms apart,
            // playback can pass B by up to about a quarter second.
            if (abA.longValue >= 0 && abB.longValue > abA.longValue && exo.currentPosition >= abB.longValue) exo.seekTo(abA.longValue)
            // On expiry the timer pauses playback once and resets itself to off.
            if (sleepAt.longValue > 0 && System.currentTimeMillis() >= sleepAt.longValue) {
                exo.pause(); sleepAt.longValue = 0L; sleepMin.intValue = 0; gestureHud.value = "Sleep timer: paused"
            }
            delay(250)
        }
    }
    // The chrome hides 3.5 s after the last touch while playing.
    LaunchedEffect(chromeVisible.value, chromeTouchAt.longValue, playing.value, showQualityMenu.value) {
        // Any change in the keys restarts the delay, so a touch, a pause or the download menu
        // resets the countdown. While playback is paused or the menu is open, the chrome stays up.
        if (chromeVisible.value && playing.value && !showQualityMenu.value) {
            delay(3500)
            chromeVisible.value = false
        }
    }
    LaunchedEffect(gestureHud.value) {
        // A new message restarts the 1.4 s timer through the key.
        if (gestureHud.value.isNotBlank()) { delay(1400); gestureHud.value = "" }
    }
    // The player-page prompt closing ends the download tap's menu state.
    LaunchedEffect(DownloadPrompt.player) { if (DownloadPrompt.player == null) showQualityMenu.value = false }

    // A picked file is attached as a default-selected subtitle to the current item. The item is
    // then set again at the same position and prepared again.
    val subtitlePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        val item = exo.currentMediaItem
        if (picked != null && item != null) {
            // The MIME type is guessed from the file's last path segment, with SubRip as the
            // fallback when PlayerMath gives none.
            val mime = PlayerMath.subtitleMime(picked.lastPathSegment) ?: MimeTypes.APPLICATION_SUBRIP
            val at = exo.currentPosition
            // setMediaItem replaces the player's item list with this single rebuilt item. The new
            // subtitle list also replaces any earlier subtitle configuration on it.
            exo.setMediaItem(item.buildUpon().setSubtitleConfigurations(listOf(
                MediaItem.SubtitleConfiguration.Builder(picked).setMimeType(mime)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build())).build(), at)
            exo.prepare()
            subtitlesOn.value = true
            gestureHud.value = "Subtitles loaded"
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { awaitPointerEventScope { trackChromeTouch(chromeTouchAt) } },
    ) {
        // ratio is null for aspects without a fixed ratio. The view then fills the box, and the
        // resize mode alone decides the scaling.
        val ratio = aspect.value.ratio
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    // The built-in controller is off; every control comes from the Compose chrome.
                    useController = false
                    player = exo
                    // The view is kept for the screenshot action.
                    playerViewRef.value = this
                }
            },
            update = { v ->
                v.resizeMode = when (aspect.value) {
                    PlayerMath.Aspect.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    PlayerMath.Aspect.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
            modifier = (if (ratio != null) Modifier.align(Alignment.Center).aspectRatio(ratio) else Modifier.fillMaxSize())
                .graphicsLayer {
                    // Zoom, pan and rotation are applied as a graphics layer, so they do not
                    // change the view's layout or its resize mode.
                    scaleX = zoom.value.scale; scaleY = zoom.value.scale
                    translationX = zoom.value.offX; translationY = zoom.value.offY
                    rotationZ = rot3d.value
                },
        )
        // The poster covers the video until the first frame has rendered.
        if (!firstFrame.value && !posterUrl.isNullOrBlank()) {
            AsyncImage(model = posterUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        // Gesture layer: tap shows / hides the chrome, double tap seeks or toggles fit, drags set
        // volume / brightness / position, two fingers zoom, pan and rotate.
        if (!pipActive) Box(
            Modifier
                .fillMaxSize()
                .pointerInput(locked.value) {
                    // Every detector is keyed on locked, so it restarts when the lock changes. Tap
                    // detection still runs while locked and receives the locked state. Drag, pinch
                    // and rotation return at once while locked.
                    detectTapGestures(
                        onDoubleTap = MediaPlayerScreenDoubleTapHandler(this, exo, onRotate, locked, gestureHud, aspect),
                        onTap = MediaPlayerScreenTapHandler(locked, chromeVisible),
                    )
                }
                .pointerInput(locked.value) {
                    if (locked.value) return@pointerInput
                    // onDragStart receives the accumulators, the -1 sentinels and the mode, so
                    // each drag is measured from its own start.
                    detectDragGestures(
                        onDragStart = ResetDragState(accumDx, accumDy, seekPreviewMs, seekBaseMs, volStart, brightStart, dragMode, chromeVisible),
                        onDragEnd = SeekOnDragEnd(exo, dragMode, seekPreviewMs, accumDx, accumDy),
                        onDragCancel = ClearSeekPreview(dragMode, seekPreviewMs),
                        onDrag = MediaPlayerScreenDragHandler(this, accumDx, accumDy, dragMode, audioManager, exo, volStart, muted,
                            gestureHud, brightStart, brightness, context, seekBaseMs, durationMs, seekPreviewMs),
                    )
                }
                .pointerInput(locked.value) {
                    if (locked.value) return@pointerInput
                    awaitEachGesture { detectPinchZoomGestures(zoom, zoomHudAt, twoFingerTapAt, gestureHud) }
                }
                .pointerInput(locked.value) {
                    if (locked.value) return@pointerInput
                    awaitPointerEventScope { trackRotation(rot3d) }
                },
        )
        // The spinner is hidden while an error is shown, even if the player is still buffering.
        if (buffering.value && !statusError.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
        if (gestureHud.value.isNotBlank()) {
            Text(
                gestureHud.value, color = Color.White, fontSize = 18.sp,
                modifier = Modifier.align(Alignment.Center).background(Color(0x99000000), RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        if (statusError.value) {
            Column(
                Modifier.align(Alignment.Center).background(Color(0xCC000000), RoundedCornerShape(12.dp)).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(errorText.value, color = Color.White)
                retry.value?.let { r -> TextButton(onClick = r) { Text("Retry") } }
            }
        }
        if (chromeVisible.value && !pipActive) {
            // While locked, the chrome shows only the unlock button.
            if (locked.value) {
                IconButton(onClick = { locked.value = false; gestureHud.value = "Unlocked" }, modifier = Modifier.align(Alignment.CenterStart).padding(16.dp)) {
                    Icon(Icons.Default.LockOpen, "Unlock", tint = Color.White)
                }
            } else {
                // Top bar: close, title, download, PiP and the overflow menu.
                Row(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().background(Color(0x66000000)).statusBarsPadding().padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close", tint = Color.White) }
                    Text(currentTitle.value, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // The download action passes playingUrl as well as the launch url and quality
                    // sources, so after a switch or a playlist move it can offer the stream that
                    // is playing now.
                    if (canDownload) IconButton(onClick = {
                        onPlayerDownloadTap(context, showQualityMenu,
                            PlayerDownload.action(playingUrl.value, url, currentTitle.value, referer, userAgent, qualitySources))
                    }) { Icon(Icons.Default.Download, "Download", tint = Color.White) }
                    IconButton(onClick = onPip) { Icon(Icons.Default.PictureInPicture, "Picture in picture", tint = Color.White) }
                    Box {
                        IconButton(onClick = { showMore.value = true }) { Icon(Icons.Default.MoreVert, "More", tint = Color.White) }
                        DropdownMenu(expanded = showMore.value, onDismissRequest = { showMore.value = false }) {
                            DropdownMenuItem(text = { Text("Speed ${speed.floatValue}×") }, onClick = { showMore.value = false; showSpeedMenu.value = true })
                            DropdownMenuItem(text = { Text("Aspect: ${aspect.value.label}") }, onClick = { showMore.value = false; showAspectMenu.value = true })
                            DropdownMenuItem(text = { Text("Quality") }, onClick = ShowSettingsAction(showMore, showSettings))
                            DropdownMenuItem(text = { Text("Tracks") }, onClick = ShowTracksAction(showMore, showTracks))
                            DropdownMenuItem(text = { SubtitlesLabel(subtitlesOn)() }, onClick = ToggleSubtitlesAction(exo, subtitlesOn, showMore))
                            DropdownMenuItem(text = { Text("Load subtitles…") }, onClick = SubtitlePickerAction(subtitlePicker, context, showMore))
                            DropdownMenuItem(text = { LoopLabel(loop)() }, onClick = ToggleLoopAction(exo, loop, gestureHud, showMore))
                            // A three-step item: Set A at the current position, then Set B, then
                            // turn the loop off.
                            DropdownMenuItem(
                                text = { Text(when { abB.longValue > 0 -> "A-B loop off"; abA.longValue >= 0 -> "Set B"; else -> "Set A" }) },
                                onClick = {
                                    showMore.value = false
                                    when {
                                        abB.longValue > 0 -> ClearLoopAction(abA, abB, gestureHud).invoke()
                                        abA.longValue >= 0 -> { abB.longValue = exo.currentPosition; gestureHud.value = "A-B loop" }
                                        else -> SetLoopAAction(exo, abA, abB, gestureHud).invoke()
                                    }
                                },
                            )
                            DropdownMenuItem(text = { SleepLabel(sleepMin)() }, onClick = ShowSleepAction(showMore, showSleep))
                            DropdownMenuItem(text = { Text("Screenshot") }, onClick = CaptureShotAction(context, exo, showMore, playerViewRef, currentTitle, gestureHud))
                            DropdownMenuItem(text = { Text("Sound boost & EQ") }, onClick = ShowProAction(showMore, showPro))
                            DropdownMenuItem(text = { Text("◀ 1 frame") }, onClick = FrameBackAction(exo, gestureHud))
                            DropdownMenuItem(text = { Text("1 frame ▶") }, onClick = FrameForwardAction(exo, gestureHud))
                            // One item for each orientation value. Each is applied through
                            // onSetOrientation and echoed in the HUD.
                            PlayerMath.Orientation.values().forEach { o ->
                                DropdownMenuItem(text = { Text(o.label) }, onClick = { showMore.value = false; onSetOrientation(o); gestureHud.value = o.label })
                            }
                        }
                        DropdownMenu(expanded = showSpeedMenu.value, onDismissRequest = { showSpeedMenu.value = false }) {
                            PlayerMath.SPEEDS.forEach { sp ->
                                DropdownMenuItem(text = { MediaPlayerSpeedLabel(sp, speed)() }, onClick = MediaPlayerSpeedSelect(sp, exo, speed, showSpeedMenu, gestureHud))
                            }
                        }
                        DropdownMenu(expanded = showAspectMenu.value, onDismissRequest = MediaPlayerDismissAspectMenu(showAspectMenu)) {
                            PlayerMath.ASPECTS.forEach { a ->
                                DropdownMenuItem(text = { MediaPlayerAspectItemText(a, aspect).invoke(this@Row) },
                                    onClick = MediaPlayerAspectSelect(a, aspect, zoom, showAspectMenu, gestureHud))
                            }
                        }
                        DropdownMenu(expanded = showSleep.value, onDismissRequest = HideSleepMenuAction(showSleep)) {
                            PlayerMath.SLEEP_MINUTES.forEach { m ->
                                DropdownMenuItem(text = { SleepOptionLabel(m, sleepMin).invoke(this@Row) },
                                    onClick = SetSleepTimerAction(m, exo, sleepMin, sleepAt, loop, showSleep, gestureHud))
                            }
                        }
                    }
                }
                // Bottom: seek bar and transport.
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x66000000)).navigationBarsPadding().padding(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    val dur = durationMs.longValue
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // While a swipe previews a seek, the time shows the preview target instead
                        // of the playing position.
                        Text(formatTime(if (seekPreviewMs.longValue >= 0) seekPreviewMs.longValue else pos.longValue), color = Color.White, fontSize = 12.sp)
                        // The slider maps position to 0..1. For example, 30_000 of 120_000 is
                        // 0.25, and dragging to 0.5 seeks to 60_000. Every value change seeks at
                        // once.
                        Slider(
                            value = if (dur > 0) (pos.longValue.toFloat() / dur).coerceIn(0f, 1f) else 0f,
                            onValueChange = { f -> if (dur > 0) exo.seekTo((f * dur).toLong()) },
                            enabled = dur > 0,
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        )
                        Text(if (dur > 0) formatTime(dur) else "LIVE", color = Color.White, fontSize = 12.sp)
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { locked.value = true; gestureHud.value = "Locked" }) { Icon(Icons.Default.Lock, "Lock", tint = Color.White) }
                        // PlayerMath.prevAction uses the position and whether a previous item
                        // exists to choose between going back an item and restarting at 0.
                        IconButton(onClick = {
                            if (PlayerMath.prevAction(exo.currentPosition, exo.hasPreviousMediaItem()) == PlayerMath.Prev.PREVIOUS_ITEM) exo.seekToPreviousMediaItem() else exo.seekTo(0)
                        }) { Icon(Icons.Default.SkipPrevious, "Previous", tint = Color.White) }
                        IconButton(onClick = SeekBackAction(exo)) { Icon(Icons.Default.FastRewind, "Back 1 s", tint = Color.White) }
                        // In STATE_ENDED, play alone does not restart playback, so the button
                        // seeks to 0 first.
                        IconButton(onClick = { if (exo.isPlaying) exo.pause() else { if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0); exo.play() } }) {
                            Icon(if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow, if (playing.value) "Pause" else "Play", tint = Color.White, modifier = Modifier.size(40.dp))
                        }
                        IconButton(onClick = SeekForwardAction(exo)) { Icon(Icons.Default.FastForward, "Forward 1 s", tint = Color.White) }
                        // Disabled for a single item. In a list, a tap on the last item does
                        // nothing.
                        IconButton(onClick = { if (exo.hasNextMediaItem()) exo.seekToNextMediaItem() }, enabled = exo.mediaItemCount > 1) {
                            Icon(Icons.Default.SkipNext, "Next", tint = Color.White)
                        }
                        IconButton(onClick = onRotate) { Icon(Icons.Default.ScreenRotation, "Rotate", tint = Color.White) }
                    }
                }
            }
        }
    }

    if (showSettings.value) {
        // A source picked in the dialog goes through MediaPlayerSourceSwitch with the same
        // arguments as the DownloadPrompt hook. A blank audio URL is passed as null.
        PlayerQualityDialog(exo, qualitySources, playingUrl.value,
            onPickSource = { s -> MediaPlayerSourceSwitch(exo, context, live, referer ?: url, chromeUa, playingUrl, gestureHud).invoke(s.url, s.audioUrl.ifBlank { null }) },
            onDone = { msg -> showSettings.value = false; if (msg.isNotBlank()) { setPlayerTrackLabel(trackLabel, msg); gestureHud.value = msg } })
    }
    if (showTracks.value) {
        PlayerTracksDialog(exo) { msg -> showTracks.value = false; if (msg.isNotBlank()) { setPlayerTrackLabel(trackLabel, msg); gestureHud.value = msg } }
    }
    if (showPro.value) {
        // The slider maximum comes from ClarityMax for PlayerFx's limiter API level. Because this
        // sits inside the dialog's condition, it is read again each time the dialog opens.
        val maxPct = remember { ClarityMax.maxPct(PlayerFx.limiterApi()) }
        // The presets are reloaded when the player's audio session changes.
        val presets = remember(exo.audioSessionId) { fx.presets(exo.audioSessionId) }
        AlertDialog(
            onDismissRequest = HideProDialogAction(showPro),
            confirmButton = { TextButton(onClick = HideProDialogAction(showPro)) { Text("Done") } },
            title = { Text("Sound boost & EQ") },
            text = {
                Column {
                    Text("Loudness ${boostPct.value}%")
                    Slider(value = boostPct.value.toFloat(), onValueChange = BoostChangeAction(maxPct, fx, exo, boostWarned, boostWarn, boostPct),
                        valueRange = 100f..maxPct.toFloat())
                    if (presets.isNotEmpty()) {
                        Text("Equalizer", fontWeight = FontWeight.SemiBold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Off passes preset index -1; the named buttons pass their index in
                            // the list.
                            TextButton(onClick = { fx.preset(exo.audioSessionId, -1) }) { Text("Off") }
                            presets.forEachIndexed { k, name -> TextButton(onClick = { fx.preset(exo.audioSessionId, k) }) { Text(name) } }
                        }
                    }
                }
            },
        )
    }
    // Shown while boostWarn holds a pending level. Confirming applies that level to PlayerFx and
    // records boostWarned. Cancel only clears the pending level.
    boostWarn.value?.let { v ->
        // Above 100 % the first time: warn about hearing risk before boosting.
        AlertDialog(
            onDismissRequest = ClearBoostWarnAction(boostWarn),
            confirmButton = { TextButton(onClick = {
                boostWarned.value = true; boostPct.value = v; fx.boostPct(exo.audioSessionId, v); boostWarn.value = null
            }) { Text("Boost") } },
            dismissButton = { TextButton(onClick = ClearBoostWarnAction(boostWarn)) { Text("Cancel") } },
            title = { Text("Louder than 100%") },
            text = { Text("Boosting above 100% can distort and, at high volume, harm your hearing.") },
        )
    }
    // Hosts the download prompts registered under the "player" key, composed after the player's
    // own dialogs.
    DownloadPromptHost("player")
}
