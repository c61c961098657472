package com.norletia.pro.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.music.WebSync
import com.norletia.pro.music.YtAudio
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stream takeover for PiP.
 *
 * A tab's page video is handed over to an ExoPlayer drawn in a small
 * overlay. The stream comes from the page's own extracted sources or,
 * for YouTube pages, from a YtAudio resolve that is prefetched off the
 * main thread. The player is prepared silently and only takes over
 * once it is READY; failures hand playback back to the page.
 *
 * Keyed by the WebView tab id.
 */
object PipStream {

    /** One take-over: which tab is transferring its media and what plays. */
    data class Session(
        val tabId: String,
        val src: Src,
        val startMs: Long,
        val playing: Boolean
    )

    /**
     * A resolved stream handed to the PiP player.
     * {@code kind}    : "av", "hls", "dash" or "direct" (let ExoPlayer sniff).
     * {@code audioUrl}: a separate audio stream to merge, or null.
     */
    data class Src(
        val url: String,
        val audioUrl: String? = null,
        val userAgent: String? = null,
        val referer: String? = null, // per-URL Referer
        val kind: String = "direct",
        val live: Boolean = false
    )

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session

    /** The player of the current overlay, if any. */
    @Volatile
    private var player: ExoPlayer? = null

    /**
     * True once the player reached READY and took over from the page.
     * [end] only hands playback back for a shown session; an unshown
     * one is just dropped.
     */
    @Volatile
    var showing = false
        private set

    /**
     * Prefetched stream for the current video, keyed by the video id,
     * or the page's first source url for non-YouTube pages. When it has
     * not landed yet, [streamFor] falls back to the page's own sources.
     */
    @Volatile
    private var prefetched: Pair<String, Src>? = null
    @Volatile
    private var prefetchKey: String = ""

    /** 720p ceiling for both the stream pick and the track selector. */
    const val MAX_HEIGHT = 720

    /**
     * Exo buffer budget for the PiP player: 15–50 s min–max, 2.5 s to
     * start, 5 s to resume after a rebuffer.
     */
    const val MIN_BUFFER_MS = 15_000
    const val MAX_BUFFER_MS = 50_000
    const val START_BUFFER_MS = 2_500
    const val REBUFFER_MS = 5_000

    /** No first frame within this time after the take-over hands
     *  playback back to the page. */
    const val FIRST_FRAME_TIMEOUT_MS = 4_000L

    /** Not READY within this time after the overlay prepares drops the
     *  session and leaves the page untouched. */
    const val READY_TIMEOUT_MS = 6_000L

    /** Delay before a disposed player is released. */
    const val RELEASE_DEFER_MS = 800L

    // ------------------------------------------------------- stream prep

    /**
     * Start resolving a stream for [pageUrl]/[info]. YouTube pages are
     * resolved on a background thread; a no-op when this video is
     * already the prefetch key.
     */
    fun prefetch(pageUrl: String, info: MainVideoInfo?) {
        val vid = YtAudio.videoId(pageUrl).takeIf { YtAudio.isYouTube(pageUrl) }.orEmpty()
        val key = vid.ifBlank { info?.sources?.firstOrNull()?.url.orEmpty() }
        // The key is claimed before any work starts, so repeated calls for the same video do
        // nothing even while the first resolve is still running. A blank key means there is
        // nothing to prefetch.
        if (key.isBlank() || key == prefetchKey) return
        prefetchKey = key
        if (vid.isBlank()) {
            // Non-YouTube: the page's own sources are the stream.
            fromPage(info)?.let { prefetched = key to it }
            return
        }
        // Best-effort background extraction — never blocks anything.
        Thread(
            {
                // The overlay resolve is tried first, and the quality list is the fallback. A
                // throw from either counts as no result.
                val resolved = runCatching {
                    fromOverlayPick(YtAudio.resolveOverlay(vid, maxHeight = MAX_HEIGHT))
                }.getOrNull()
                    ?: runCatching { fromYouTube(YtAudio.resolveQualities(vid)) }.getOrNull()
                // A newer prefetch for another video overwrites prefetchKey, so a slow thread
                // whose key no longer matches drops its result instead of replacing the newer one.
                if (resolved != null && prefetchKey == key) prefetched = key to resolved
            },
            "pip-prefetch"
        ).apply { isDaemon = true }.start()
    }

    /** Whether [key] looks like a bare YouTube video id rather than a URL. */
    fun isYouTubeId(key: String): Boolean =
        key.isNotBlank() && !key.contains('/') && !key.contains(':') && key.length in 6..20

    /**
     * Map a YouTube overlay pick to a stream: only https picks qualify,
     * the audio URL is kept only for split "av" picks.
     */
    fun fromOverlayPick(p: YtAudio.OverlayPick?): Src? {
        val v = p?.video ?: return null
        // Any pick that is not https is rejected, even if a valid pick exists at another height.
        if (!v.url.startsWith("https://")) return null
        val kind = when {
            p.kind == "hls" -> "hls"
            // An "av" pick without audio is played as "direct".
            p.kind == "av" && p.audio != null -> "av"
            else -> "direct"
        }
        return Src(
            url = v.url,
            audioUrl = p.audio?.url.takeIf { kind == "av" },
            userAgent = v.userAgent,
            referer = "https://www.youtube.com/",
            kind = kind,
            live = p.live
        )
    }

    /**
     * Headers for every Exo request of a PiP stream. Range and
     * User-Agent are stripped; the data source sets the User-Agent.
     */
    fun requestHeaders(url: String, src: Src): Map<String, String> =
        RequestHeaders.build(url, src.referer, src.userAgent)
            .filterNot { (k, _) -> k.equals("Range", true) || k.equals("User-Agent", true) }

    /**
     * The stream PiP should play for this page: the prefetched resolve
     * if it landed, the page's own pick otherwise, or null (YouTube with
     * no prefetch yet).
     */
    fun streamFor(pageUrl: String, info: MainVideoInfo?): Src? {
        val vid = YtAudio.videoId(pageUrl).takeIf { YtAudio.isYouTube(pageUrl) }.orEmpty()
        val key = vid.ifBlank { info?.sources?.firstOrNull()?.url.orEmpty() }
        // The cache is used only when it was resolved for this exact video or first-source key.
        val cached = prefetched?.takeIf { it.first == key && key.isNotBlank() }?.second
        if (cached != null) return cached
        // For YouTube, the page's own sources are never used as a fallback. Until the prefetch
        // lands, there is no stream.
        if (vid.isNotBlank()) return null
        return fromPage(info)
    }

    /** Page-quality pick among the http sources: the highest muxed
     *  rendition up to 720p, else HLS, else DASH, else the highest
     *  direct file up to 720p or the first direct one. null when the
     *  page hands nothing usable. */
    fun fromPage(info: MainVideoInfo?): Src? {
        if (info == null || info.streamOnly) return null
        val http = info.sources.filter { it.url.startsWith("http") }
        // Example: muxed sources at 1080, 720 and 480 pick 720. A height of 0 is outside
        // 1..MAX_HEIGHT, so that source is skipped.
        val pick = http.filter { it.kind == "av" && it.heightPx in 1..MAX_HEIGHT }.maxByOrNull { it.heightPx }
            ?: http.firstOrNull { it.kind == "hls" }
            ?: http.firstOrNull { it.kind == "dash" }
            ?: http.filter { it.kind == "direct" }
                .let { d -> d.filter { it.heightPx in 1..MAX_HEIGHT }.maxByOrNull { it.heightPx } ?: d.firstOrNull() }
            ?: return null
        return Src(
            url = pick.url,
            audioUrl = pick.audioUrl.takeIf { it.isNotBlank() },
            referer = info.pageUrl,
            kind = pick.kind
        )
    }

    /** Highest https pick up to 720p, else the lowest https pick. */
    fun fromYouTube(all: List<YtAudio.AvPick>): Src? {
        val p = all.filter { it.video.url.startsWith("https://") }
            .let { cands -> cands.filter { it.height in 1..MAX_HEIGHT }.maxByOrNull { it.height } ?: cands.minByOrNull { it.height } }
            ?: return null
        return Src(
            url = p.video.url,
            audioUrl = p.audio?.url,
            userAgent = p.video.userAgent,
            referer = "https://www.youtube.com/",
            kind = if (p.audio != null) "av" else "direct"
        )
    }

    // ----------------------------------------------------------- session

    fun begin(tabId: String, src: Src, startMs: Long, playing: Boolean) {
        // A negative start is clamped to 0.
        _session.value = Session(tabId, src, startMs.coerceAtLeast(0L), playing)
    }

    /**
     * Hand playback back to the WebView and stop our player.
     * Returns (positionMs to seek the page to, playing flag); position
     * -1 means "don't seek" (live streams). null when nothing was shown.
     */
    fun end(): Pair<Long, Boolean>? {
        val s = _session.value ?: return null
        val p = player
        // Never shown: nothing to hand back, just silence the player.
        if (!showing) {
            runCatching { p?.volume = 0f; p?.playWhenReady = false }
            _session.value = null
            return null
        }
        // showing is cleared first, so isPlaying, clock and command stop acting on the player
        // while it is being wound down.
        showing = false
        runCatching { p?.volume = 0f }
        // Live returns -1 so the page is not seeked. Without a player, the position falls back to
        // the session's start.
        val pos = if (s.src.live) -1L else (p?.currentPosition ?: s.startMs)
        val play = p?.playWhenReady ?: s.playing
        runCatching { p?.playWhenReady = false }
        _session.value = null
        return pos to play
    }

    /** Whether the shown PiP player is playing. */
    fun isPlaying(): Boolean = showing && player?.playWhenReady == true && _session.value != null

    /** The shown PiP player's clock; null when no overlay is showing. */
    fun clock(): WebSync.Web? {
        val p = player ?: return null
        if (!showing || _session.value == null) return null
        return WebSync.Web(
            p.currentPosition,
            p.playWhenReady && p.playbackState != Player.STATE_ENDED,
            p.playbackParameters.speed,
            p.playbackState == Player.STATE_BUFFERING,
            p.duration.takeIf { it > 0 } ?: 0L
        )
    }

    /**
     * Transport commands for the shown player: play, pause, and
     * prev/next seeking ±10 s.
     */
    fun command(cmd: String): Boolean {
        val p = player ?: return false
        if (_session.value == null || !showing) return false
        when (cmd) {
            "play" -> p.play()
            "pause" -> p.pause()
            "prev" -> p.seekTo((p.currentPosition - 10_000L).coerceAtLeast(0L))
            "next" -> p.seekTo(p.currentPosition + 10_000L)
            else -> return false
        }
        return true
    }

    /** Where the page resumes after a natural end: [END_TAIL_MS] before
     *  the end when the duration is known, else the position. */
    fun endHandBackMs(durationMs: Long, posMs: Long): Long =
        if (durationMs > 0) (durationMs - END_TAIL_MS).coerceAtLeast(0L)
        else posMs.coerceAtLeast(0L)

    /** Tail trimmed off a natural end-of-video hand-back. */
    const val END_TAIL_MS = 1_200L

    // ---------------------------------------------------------- overlay

    @OptIn(UnstableApi::class)
    fun dataSourceFactory(ctx: Context, src: Src): DataSource.Factory {
        val base = RequestHeaders.build(src.url, src.referer, src.userAgent)
        // This User-Agent is used only when RequestHeaders supplies none.
        val defaultUa = base["User-Agent"]
            ?: "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.6778.135 Mobile Safari/537.36"
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(defaultUa)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(25_000)
        // Headers are added per request, built for each request's URL.
        val resolving = ResolvingDataSource.Factory(http) { spec ->
            runCatching { spec.withAdditionalHeaders(requestHeaders(spec.uri.toString(), src)) }
                .getOrDefault(spec)
        }
        return DefaultDataSource.Factory(ctx, ChunkedDataSource.Factory(resolving))
    }

    /** Player buffer policy for the PiP window. */
    @OptIn(UnstableApi::class)
    fun loadControl(): DefaultLoadControl =
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, START_BUFFER_MS, REBUFFER_MS)
            // Time targets win over the byte budget.
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

    @OptIn(UnstableApi::class)
    private fun build(ctx: Context, s: Session): ExoPlayer {
        val factory = DefaultMediaSourceFactory(ctx).setDataSourceFactory(dataSourceFactory(ctx, s.src))
        val p = ExoPlayer.Builder(ctx).setMediaSourceFactory(factory)
            .setLoadControl(loadControl())
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            // Video track ceiling at MAX_HEIGHT.
            .apply {
                // Only the height is capped. Width stays unbounded, so portrait streams are
                // limited by height alone.
                trackSelectionParameters = trackSelectionParameters
                    .buildUpon()
                    .setMaxVideoSize(Int.MAX_VALUE, MAX_HEIGHT)
                    .build()
            }
        // In a split stream, both parts are built as "direct" and kind is ignored. A blank audio
        // URL counts as no audio.
        val mediaSrc: MediaSource = s.src.audioUrl?.takeIf { it.isNotBlank() }?.let { audio ->
            // Split streams: merge video and audio.
            MergingMediaSource(
                factory.createMediaSource(buildItem(s.src.url, "direct")),
                factory.createMediaSource(buildItem(audio, "direct"))
            )
        } ?: factory.createMediaSource(buildItem(s.src.url, s.src.kind))
        // Live streams play from the edge; VOD starts at the page position.
        if (s.src.live) p.setMediaSource(mediaSrc) else p.setMediaSource(mediaSrc, s.startMs)
        // The player prepares silent and paused, so the page keeps playing until READY hands over
        // in beginTakeover.
        p.volume = 0f
        p.prepare()
        p.playWhenReady = false
        // Report play/stop to the audio focus hub.
        p.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(play: Boolean, reason: Int) {
                runCatching {
                    // The focus key is "tab:" plus the tab id. A stop reports whether the user
                    // requested it.
                    if (play) AudioFocusHub.willPlay(ctx, "tab:${s.tabId}", true)
                    else AudioFocusHub.stopped("tab:${s.tabId}", reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                }
            }
        })
        return p
    }

    @OptIn(UnstableApi::class)
    private fun buildItem(url: String, kind: String): MediaItem {
        val b = MediaItem.Builder().setUri(url)
        when {
            // The URL is sniffed even when kind is "direct", and HLS is checked before DASH.
            kind == "hls" || url.lowercase().contains(".m3u8") ->
                b.setMimeType(MimeTypes.APPLICATION_M3U8)
            kind == "dash" || url.lowercase().contains(".mpd") ->
                b.setMimeType(MimeTypes.APPLICATION_MPD)
        }
        return b.build()
    }

    /**
     * The PiP overlay for the current [session]: prepares a silent
     * player, takes over once it is READY and draws it full-size on a
     * black card.
     */
    @OptIn(UnstableApi::class)
    @Composable
    fun Overlay(
        onReady: () -> Unit,
        /** First decoded frame after the take-over. */
        onFirstFrame: () -> Unit,
        /** Fatal error after the take-over; [positionMs] is where the
         *  page should resume, -1 for live streams. */
        onFailed: (positionMs: Long) -> Unit,
        /** The session was dropped before it was ever shown. */
        onAbandon: () -> Unit = {},
        /** Whether the session's tab plays silent (volume 0) in PiP. */
        musicProMaster: (tabId: String) -> Boolean = { false },
        /** Natural end while shown: hand playback back at
         *  [endHandBackMs]. Defaults to [onFailed]. */
        onEnded: (positionMs: Long) -> Unit = onFailed,
    ) {
        val s by session.collectAsState()
        val sess = s ?: return
        val ctx = LocalContext.current
        // Set once the player reached READY and took over.
        var takenOver by remember(sess) { mutableStateOf(false) }

        // Keyed on the Session value, so a new begin() with different data builds a new player. An
        // equal Session keeps the existing one.
        val player = remember(sess) {
            PipDiag.init(ctx)
            PipDiag.log(
                "overlay prepare kind=${sess.src.kind} live=${sess.src.live} " +
                    "host=${PipDiag.safe(sess.src.url)} audio=${sess.src.audioUrl != null} " +
                    "at=${sess.startMs}ms"
            )
            // A player that is being prepared is not shown yet. end() and the transport calls must
            // not treat it as shown until beginTakeover runs.
            showing = false
            build(ctx.applicationContext, sess)
        }

        DisposableEffect(player) {
            this@PipStream.player = player
            val handler = Handler(Looper.getMainLooper())
            var firstFrameSeen = false
            // First-frame timeout: armed when the take-over begins.
            val firstFrameTimeout = Runnable {
                // The timeout does nothing if a first frame arrived, if no take-over happened, or
                // if another session has replaced this one.
                if (takenOver && !firstFrameSeen && _session.value == sess) {
                    PipDiag.log("no first frame ${FIRST_FRAME_TIMEOUT_MS} ms after take-over → page")
                    val headless = if (sess.src.live) -1L else player.currentPosition
                    showing = false
                    _session.value = null
                    onFailed(headless)
                }
            }
            // Shared by the READY callback and the already-ready check below.
            fun beginTakeover() {
                // Both the READY callback and the check after the listener is attached can reach
                // this point. The guard makes the take-over run once, and only for the session
                // that is still current.
                if (takenOver || _session.value != sess) return
                takenOver = true
                showing = true
                PipDiag.log("ready → take over at ${player.currentPosition} ms")
                // onReady runs before volume and playWhenReady are set. Each step is wrapped
                // separately, so a callback that throws cannot stop the take-over.
                runCatching { onReady() }
                runCatching {
                    player.volume = volumeFor(musicProMaster(sess.tabId))
                }
                runCatching { player.playWhenReady = sess.playing }
                // The first-frame timer starts only at the take-over, not at prepare.
                // READY_TIMEOUT_MS covers the time before that.
                handler.postDelayed(firstFrameTimeout, FIRST_FRAME_TIMEOUT_MS)
            }
            val listener = object : Player.Listener {
                var bufSince = 0L
                var stalls = 0
                override fun onRenderedFirstFrame() {
                    if (takenOver && !firstFrameSeen) {
                        firstFrameSeen = true
                        PipDiag.log("first frame")
                        onFirstFrame()
                    }
                }
                override fun onPlaybackStateChanged(state: Int) {
                    // Stall diagnostics: when buffering starts and how long it lasts.
                    val now = SystemClock.uptimeMillis()
                    // Only the first READY starts the take-over. A later READY after a rebuffer
                    // only logs how long the stall took.
                    if (state == Player.STATE_READY && !takenOver) {
                        beginTakeover()
                    } else if (state == Player.STATE_BUFFERING) {
                        bufSince = now
                        // Buffering before the take-over is logged but not counted as a stall.
                        if (takenOver) stalls++
                        PipDiag.log(
                            "buffering (stall #$stalls) buffered=${player.totalBufferedDuration}ms"
                        )
                    } else if (state == Player.STATE_READY && bufSince > 0L) {
                        PipDiag.log("ready after ${now - bufSince}ms")
                        bufSince = 0L
                    } else if (state == Player.STATE_ENDED) {
                        PipDiag.log("ended")
                        // Natural end of a shown VOD: hand back near the end.
                        if (takenOver && _session.value == sess && !sess.src.live) {
                            val handBackMs = endHandBackMs(player.duration, player.currentPosition)
                            PipDiag.log("ended → page at $handBackMs ms (next video)")
                            handler.removeCallbacks(firstFrameTimeout)
                            showing = false
                            _session.value = null
                            onEnded(handBackMs)
                        }
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    // Ignore errors for a session this overlay no longer owns.
                    if (_session.value != sess) return
                    PipDiag.log("error ${error.errorCodeName}: ${error.cause?.javaClass?.simpleName} ${error.cause?.message?.take(120)}")
                    // An error before the take-over calls onAbandon with no position, so the page
                    // is never seeked.
                    if (!takenOver) {
                        // Never shown: drop without seeking the page.
                        showing = false
                        _session.value = null
                        onAbandon()
                        return
                    }
                    val headlessMs = if (sess.src.live) -1L else player.currentPosition
                    showing = false
                    _session.value = null
                    onFailed(headlessMs)
                }
            }
            player.addListener(listener)
            // Loader telemetry: dropped frames and bandwidth estimates.
            val analytics = object : AnalyticsListener {
                private var lastBw = 0L
                override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
                    PipDiag.log("media3 dropped $droppedFrames frames in $elapsedMs ms")
                }
                override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
                    // Log at most once every 5 s.
                    val now = SystemClock.uptimeMillis()
                    // Bandwidth logs are throttled to one every 5 s. Dropped frames are logged
                    // every time.
                    if (now - lastBw > 5_000L) {
                        lastBw = now
                        PipDiag.log(
                            "media3 bandwidth ≈ ${bitrateEstimate / 1_000} kbit/s " +
                                "(last load ${totalBytesLoaded / 1024} KiB in $totalLoadTimeMs ms)"
                        )
                    }
                }
            }
            runCatching { player.addAnalyticsListener(analytics) }
            // Start-time watchdog: not READY in time drops the session
            // without touching the page.
            val watchdog = Runnable {
                // showing is already false before a take-over, so the watchdog only clears the
                // session.
                if (!takenOver && _session.value == sess) {
                    PipDiag.log("not ready in ${READY_TIMEOUT_MS} ms → dropped (page untouched)")
                    _session.value = null
                    onAbandon()
                }
            }
            handler.postDelayed(watchdog, READY_TIMEOUT_MS)
            // The remembered player can already be READY when this effect runs, and then no READY
            // callback will come. This check covers that case.
            if (player.playbackState == Player.STATE_READY) beginTakeover()
            onDispose {
                handler.removeCallbacks(watchdog)
                handler.removeCallbacks(firstFrameTimeout)
                player.removeListener(listener)
                runCatching { player.removeAnalyticsListener(analytics) }
                // A newer overlay may already have put its own player here. Only clear the shared
                // reference and showing when they still belong to this player.
                if (this@PipStream.player === player) {
                    this@PipStream.player = null
                    showing = false
                }
                runCatching { player.volume = 0f; player.playWhenReady = false }
                // The player is silenced and paused right away, but it is released only
                // RELEASE_DEFER_MS later.
                handler.postDelayed({ runCatching { player.release() } }, RELEASE_DEFER_MS)
            }
        }

        // Nothing is drawn until the take-over happened.
        if (!surfaceAttached(takenOver)) return
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c ->
                    PlayerView(c).apply {
                        this.player = player
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                    }
                }
            )
        }
    }

    fun surfaceAttached(takenOver: Boolean): Boolean = takenOver

    /** Silent when the tab's music is played elsewhere, full volume otherwise. */
    fun volumeFor(musicProMaster: Boolean): Float = if (musicProMaster) 0f else 1f
}
