/*
 * Runs the app's one music player and its audio effect chain as a process-wide singleton, and
 * publishes its state as a single StateFlow of immutable snapshots. Playback requests turn Track
 * queues into an ExoPlayer that ensure builds on first use. The player's listener calls publish so
 * the snapshot follows the player, and a main-thread ticker enforces A-B loops and crossfade
 * volume. Effects attach either to the player's audio session or to global session 0. Every
 * settings change is saved and then pushed through applyPro, whose later stages override earlier
 * ones. While a web page is linked, transport calls go to the WebLink instead of the player, and
 * the page either streams through the local player, plays itself with global effects, or plays
 * itself with none.
 */
package com.norletia.pro.music

import android.content.Context
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.AuxEffectInfo
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.media.MediaPlaybackService
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object MusicEngine {
    /**
     * Immutable snapshot: every change builds a new one with copy and assigns it to _state, so
     * collectors always see whole updates. index is -1 whenever queue is empty, as stop, unlink
     * and publish set it.
     */
    data class State(
        val queue: List<Track> = emptyList(),
        val index: Int = -1,
        val playing: Boolean = false,
        val buffering: Boolean = false,
        val shuffle: Boolean = false,
        val repeat: Int = Player.REPEAT_MODE_OFF,
        val speed: Float = 1f,
        /** Epoch ms when the sleep timer pauses playback; 0 = off. */
        val sleepAtMs: Long = 0L,
        /** Equalizer preset index, or -1 for custom/off. */
        val eqPreset: Int = -1,
        val bass: Int = 0,
        val virtualizer: Int = 0,
        val error: String? = null,
        /** Clarity Max + the visible 10-band rack. */
        val pro: MusicPro.Settings = MusicPro.Settings(),
        /** What this device reports. Empty until effects are first attached. */
        val caps: Caps = Caps(),
        /** DJ studio: tempo/pitch, knobs, crossfade, viz. */
        val dj: MusicDj.Saved = MusicDj.Saved(),
        val cues: List<Long> = listOf(-1L, -1L, -1L, -1L),
        val loopA: Long = -1L,
        val loopB: Long = -1L,
        /** Audio session the effects are attached to; 0 for the global slot. */
        val sessionId: Int = 0
    ) {
        /**
         * Null when index is -1 or past the end, because getOrNull never throws.
         */
        val current: Track? get() = queue.getOrNull(index)
    }

    /**
     * Filled by attachEffects from whichever effect constructors succeeded. virtualizer and bass
     * also require strengthSupported. probed stays false until the first attach, and
     * unsupportedMessage and limiterLikely read that as not known yet.
     */
    data class Caps(
        val dynamics: Boolean = false,    // DynamicsProcessing (API 28+): 10-band EQ + limiter
        val equalizer: Boolean = false,   // platform Equalizer
        val loudness: Boolean = false,    // LoudnessEnhancer (Boost)
        val reverb: Boolean = false,
        val virtualizer: Boolean = false,
        val bass: Boolean = false,
        val probed: Boolean = false
    ) {
        /** The 10-band EQ runs on DynamicsProcessing or the platform Equalizer. */
        val tenBand: Boolean get() = dynamics || equalizer
    }

    /**
     * Passed as the priority to Equalizer and BassBoost so they claim control with the highest
     * value. The same value goes to Virtualizer, while LoudnessEnhancer is built without a
     * priority argument.
     */
    const val FX_PRIORITY = Int.MAX_VALUE   // 2^31-1

    internal val _state = MutableStateFlow(State())
    /**
     * Read-only view handed to callers; only this object writes _state.
     */
    val state: StateFlow<State> = _state

    /**
     * Returns null until ensure has built the player, and again after release.
     */
    fun playerOrNull(): ExoPlayer? = player

    /**
     * Written by ensure and release; volatile so callers of playerOrNull on other threads see the
     * latest instance.
     */
    @Volatile private var player: ExoPlayer? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * The effect handles are replaced as a set by attachEffects and cleared by detachGlobal and
     * release. Each is null when its constructor threw on this device.
     */
    private var eq: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virt: Virtualizer? = null
    /** Boost (LoudnessEnhancer). */
    private var loud: LoudnessEnhancer? = null
    /**
     * Typed Any so the field never names the API 28 class. It is used only through Dyn28 calls
     * behind SDK_INT >= 28 checks, or cast to AudioEffect for control checks and release.
     */
    private var dyn: Any? = null
    /** Shared room reverb for the surround presets (aux effect). */
    private var reverb: EnvironmentalReverb? = null
    /**
     * Once-only guards for loading saved pro and DJ settings. ensure, loadPro and loadDj check
     * them before reading storage, and linkGlobal and linkPage call the loaders.
     */
    private var proLoaded = false
    private var djLoaded = false
    /** Re-entrancy guard for reapplyFx. */
    private var reapplying = false
    /** True while the effects are attached to the global session 0. */
    private var globalFx = false
    /**
     * Uptime ms of the last forced global re-attach; ensureGlobalFx waits more than 2000 ms after
     * it before trying again.
     */
    private var globalRecreatedAt = 0L

    /** Controls for media playing in a web page. */
    interface WebLink {
        /**
         * Decides routing in toggle, seekTo, position, duration and the ticker. When true, the
         * page's own clock and controls are authoritative. When false, the local player is also
         * moved along with the page.
         */
        val global: Boolean
        fun play()
        fun pause()
        fun next()
        fun prev()
        fun isPlaying(): Boolean
        fun seek(ms: Long)
        fun rate(r: Float)
        fun positionMs(): Long
        fun durationMs(): Long
    }
    /**
     * Non-null while a page is linked. It is set only by the link functions, cleared by unlink,
     * and checked first by every transport call.
     */
    @Volatile var link: WebLink? = null
        private set

    /** Play a web page's stream in the local player while the page stays linked. */
    fun linkStream(
        ctx: Context, l: WebLink, url: String, title: String, artist: String,
        referer: String?, artUri: String,
        headers: Map<String, String> = emptyMap(),
        durationMs: Long = 0,
    ) {
        // Set before ensure, so if ensure builds the player, the applyTempo call inside it sends
        // the tempo to the page as a rate instead of writing it to the player.
        link = l
        val p = ensure(ctx)
        // Local fx first — detachGlobal re-attaches on the player's id.
        detachGlobal()
        // Music attributes, without audio focus handling.
        try {
            // The false flag means the player neither requests nor reacts to audio focus.
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                false,
            )
        } catch (_: Throwable) {}
        // Web mode is audio — disable video tracks.
        try {
            // Disables video track selection for this stream; unlink turns it back on.
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .build()
        } catch (_: Throwable) {}
        // Repeat is forced off so the local copy does not loop on its own apart from the page.
        try { p.repeatMode = Player.REPEAT_MODE_OFF } catch (_: Throwable) {}
        // autoPlay false only prepares the stream; play and pause arrive later through syncPlay.
        // The headers and durationMs are passed through so the stream is requested with the page's
        // extra headers.
        playStreamInner(ctx, url, title, artist, referer, artUri, autoPlay = false, extra = headers, durationMs = durationMs)
        // Re-applies EQ, boost and DJ settings to whatever effects are now attached.
        reapplyFx()
    }

    /** Global-effects web mode: the page plays on its own element and the
     *  effects attach to the global session 0. Returns whether any global
     *  effect could be created. */
    fun linkGlobal(ctx: Context, l: WebLink, title: String, artist: String, artUri: String): Boolean {
        // app is set here because this path never calls ensure, and later sync and save calls fall
        // back to it.
        link = l
        app = ctx.applicationContext
        loadPro(ctx); loadDj(ctx)
        // The local player must not play on top of the page.
        try { player?.pause() } catch (_: Throwable) {}
        // A single placeholder Track stands for the page, and index 0 makes current non-null, so
        // the UI and notification have a current item.
        _state.value = _state.value.copy(
            queue = listOf(
                Track("web:global", title.ifBlank { "Web video" }, artist, artUrl = artUri)
            ),
            index = 0, playing = l.isPlaying(), error = null
        )
        // Moves every effect to session 0. attachEffects records sessionId 0, sets globalFx and
        // then replays the saved settings.
        attachEffects(0, global = true)
        // Without a local player the ticker may never have been posted; it enforces the A-B loop
        // from the page's clock.
        main.removeCallbacks(ticker)
        main.post(ticker)
        // Success needs at least one of the EQ, bass, loudness or dynamics effects; the reverbs
        // and virtualizer alone do not count.
        return globalFx && _state.value.sessionId == 0 &&
            (eq != null || bassBoost != null || loud != null || dyn != null)
    }

    /** Page mode: the site's own element plays, controlled over the link;
     *  no global effects are attached. The UI shows the page's metadata. */
    fun linkPage(ctx: Context, l: WebLink, title: String, artist: String, artUri: String) {
        // Same setup as linkGlobal, except that detachGlobal hands any global effects back to the
        // player's session, so the page plays unprocessed.
        link = l
        app = ctx.applicationContext
        loadPro(ctx); loadDj(ctx)
        try { player?.pause() } catch (_: Throwable) {}
        detachGlobal()
        _state.value = _state.value.copy(
            queue = listOf(
                Track("web:global", title.ifBlank { "Web audio" }, artist, artUrl = artUri)
            ),
            index = 0, playing = l.isPlaying(), error = null
        )
    }

    /** A click fired but the page hasn't played yet — show the loading
     *  state right away. */
    fun linkPending(ctx: Context?, title: String, artist: String, artUri: String, durMs: Long) {
        // Ignored when no page is linked.
        val l = link ?: return
        // Stop the local player so it can't answer on top of the page.
        if (!l.global) {
            try {
                player?.let { it.stop(); it.clearMediaItems() }
            } catch (_: Throwable) {}
        }
        // Unique per attempt so the UI repaints.
        val uri = "web:pending:${artUri.hashCode()}:${title.hashCode()}"
        // durMs is floored at 0, so a negative duration shows as none.
        val t = Track(
            uri,
            title.ifBlank { "Loading…" },
            artist,
            durationMs = durMs.coerceAtLeast(0),
            artUrl = artUri
        )
        // Replaces the queue outright and leaves the playing flag as it was.
        _state.value = _state.value.copy(queue = listOf(t), index = 0, error = null)
        // The service derives its metadata from this state.
        (ctx?.applicationContext ?: app)?.let { c ->
            Handler(Looper.getMainLooper()).post {
                // Runs on the main looper and inside a try, so a failing sync never reaches the
                // caller. The context falls back to app, and nothing is posted when both ctx and
                // app are null.
                try { MediaPlaybackService.sync(c) } catch (_: Throwable) {}
            }
        }
    }

    /** Fold a newly-sniffed stream's metadata into the current track. A
     *  different title clears the old artist, art and duration. */
    fun mergeLinked(cur: Track, title: String, artist: String, artUri: String): Track {
        // differs is false for a blank title, so blank input never clears anything. Example: cur
        // has title A, artist X and 200000 ms; input title B with a blank artist and art gives
        // title B, an empty artist, duration 0 and empty art. Input title A with a blank artist
        // keeps X.
        val differs = title.isNotBlank() && title != cur.title
        return cur.copy(
            title = title.ifBlank { cur.title },
            artist = artist.ifBlank { if (differs) "" else cur.artist },
            durationMs = if (differs) 0 else cur.durationMs,
            artUrl = artUri.ifBlank { if (differs) "" else cur.artUrl }
        )
    }

    /** Update the UI and notification from the web element's metadata. */
    fun linkInfo(title: String, artist: String, artUri: String, playing: Boolean?) {
        // Needs both a current item and a live link, otherwise the update is dropped.
        val cur = _state.value
        val item = cur.queue.getOrNull(cur.index) ?: return
        if (link == null) return
        val processed = mergeLinked(item, title, artist, artUri)
        // playing is taken from the page only in global mode and only when the caller supplied a
        // value; otherwise the player-driven value stays.
        _state.value = cur.copy(
            queue = listOf(processed),
            index = 0,
            playing = if (link?.global == true && playing != null) playing else cur.playing
        )
        // In-place metadata changes emit no player event, so poke the
        // media session explicitly.
        if (processed.title != item.title || processed.artist != item.artist ||
            processed.artUrl != item.artUrl) {
            // Compares the three visible fields before and after the merge, so repeated identical
            // reports post nothing.
            app?.let { c -> Handler(Looper.getMainLooper()).post {
                try { MediaPlaybackService.sync(c) } catch (_: Throwable) {}
            } }
        }
    }

    /** Page rate × factor → local player speed, keeping the DJ pitch. Only
     *  writes when the parameters actually change. */
    fun syncSpeed(factor: Float, webRate: Float) {
        val p = player ?: return
        // Example: a page rate of 1.5 with factor 2 gives 3.0; a rate of 3 with factor 2 gives 6,
        // which is clamped to 4.0.
        val s = (webRate * factor).coerceIn(0.25f, 4.0f)
        val pitch = MusicDj.pitchFactor(_state.value.dj.semis)
        try {
            // Writes only when the speed moves by more than 0.002 or the pitch differs, so
            // repeated calls with the same rate leave the player untouched.
            if (kotlin.math.abs(p.playbackParameters.speed - s) > 0.002f ||
                p.playbackParameters.pitch != pitch
            ) p.playbackParameters = PlaybackParameters(s, pitch)
        } catch (_: Throwable) {}
    }

    /**
     * Re-runs applyTempo after a linked tempo or pitch change; while a link is present, that only
     * sends the rate to the page.
     */
    fun setTempoPitchLinked() { applyTempo() }

    /** Seek the local player to the page's position. */
    fun syncSeek(ms: Long) {
        // Negative positions are floored to 0 before seeking.
        try { player?.seekTo(ms.coerceAtLeast(0)) } catch (_: Throwable) {}
    }

    /** Follow the web element's own play/pause. */
    fun syncPlay(on: Boolean) {
        val p = player ?: return
        try {
            // An idle player is prepared first so play has media to start. play and pause are
            // issued only when playWhenReady would actually change.
            if (on) { if (p.playbackState == Player.STATE_IDLE) p.prepare(); if (!p.playWhenReady) p.play() }
            else if (p.playWhenReady) p.pause()
        } catch (_: Throwable) {}
    }

    /** The local player's state for WebSync. */
    fun audioState(): WebSync.Audio? {
        // Null before ensure has built a player. Position, playing, buffering and ready are read
        // straight from the player at call time.
        val p = player ?: return null
        return WebSync.Audio(
            p.currentPosition,
            p.isPlaying,
            p.playbackState == Player.STATE_BUFFERING,
            p.playbackState == Player.STATE_READY,
        )
    }

    /** Clear the link (tab switch/close) and hand the effects back. */
    fun unlink(ctx: Context) {
        // Does nothing without a link.
        val l = link ?: return
        link = null
        // Global mode returns the effects to the player's session, and the other mode stops and
        // clears the local copy of the page's stream. Both empty the queue and set index to -1.
        if (l.global) {
            // Global mode: just release the page's effects.
            detachGlobal()
            _state.value = _state.value.copy(
                queue = emptyList(), index = -1, playing = false
            )
        } else {
            try { player?.let { it.stop(); it.clearMediaItems() } } catch (_: Throwable) {}
            _state.value = _state.value.copy(queue = emptyList(), index = -1, playing = false)
        }
        // Restore normal audio attributes and video tracks, then reapply
        // the tempo.
        try {
            // Undoes linkStream's attribute and track changes. applyTempo now writes to the player
            // because link is already null.
            player?.let { p ->
                p.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    false,
                )
                p.trackSelectionParameters = p.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                    .build()
                applyTempo()
            }
        } catch (_: Throwable) {}
        // The page's headers and User-Agent are dropped so later requests do not carry them.
        httpFactory.setDefaultRequestProperties(emptyMap())
        httpFactory.setUserAgent(defaultUa())
        lastHeaders = emptyMap()
        MusicService.sync(ctx.applicationContext)
    }

    /**
     * The header map last given to the HTTP factory, plus the User-Agent that was used; written by
     * playStreamInner.
     */
    @Volatile var lastHeaders: Map<String, String> = emptyMap()
        private set
    /**
     * Application context kept for saves and service syncs when a caller passes none.
     */
    internal var app: Context? = null
    /**
     * The plan applyPro last applied, starting as a zero-boost plan; applyDjEffects reads its
     * loudMb.
     */
    @Volatile var lastPlan: ClarityMax.Plan = ClarityMax.plan(0, false, emptyList(), false, false)
        private set

    /** HTTP source for streams; per-stream headers and User-Agent are set on it. */
    private val httpFactory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(20_000)
        .setReadTimeoutMs(30_000)

    /**
     * The WebView's User-Agent when RequestHeaders has one, otherwise the fixed fallback string.
     */
    private fun defaultUa(): String = RequestHeaders.webViewUserAgent
        ?: "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"

    /**
     * Set by next and prev; the ticker passes it to skipAwareVolume while crossfade is on.
     */
    @Volatile var userSkipped = false

    /**
     * Returns the existing player. On first use it loads saved settings, builds the player over
     * the shared HTTP factory and starts the ticker; the attach, tempo and ticker steps run only
     * on that first build.
     */
    private fun ensure(ctx: Context): ExoPlayer = player ?: run {
        app = ctx.applicationContext
        if (!proLoaded) {
            proLoaded = true
            _state.value = _state.value.copy(pro = MusicPro.load(ctx.applicationContext))
        }
        if (!djLoaded) {
            djLoaded = true
            _state.value = _state.value.copy(dj = MusicDj.load(ctx.applicationContext))
        }
        // Resets the User-Agent to the default at creation; playStreamInner replaces it per
        // stream.
        httpFactory.setUserAgent(defaultUa())
        // Every HTTP source the player opens comes from httpFactory, so headers set on the factory
        // later apply to the player's following requests.
        val host = ExoPlayer.Builder(ctx.applicationContext)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(ctx.applicationContext)
                    .setDataSourceFactory(DefaultDataSource.Factory(ctx.applicationContext, httpFactory))
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                false,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // EnsureListener republishes the snapshot and keeps the service, widget, stats and focus
        // in step with the player.
        host.addListener(EnsureListener(ctx, host))
        player = host
        // Skipped inside attachEffects when the effects hold the global slot or the id is 0.
        attachEffects(host.audioSessionId)
        applyTempo()
        // removeCallbacks runs first so a rebuilt player never ends up with two ticker loops
        // posted.
        main.removeCallbacks(ticker)
        main.post(ticker)
        host
    }

    /** Give up the global slot and re-attach the effects on the player's session. */
    private fun detachGlobal() {
        // Does nothing unless global effects are active. It releases every effect except the
        // reverbs, then rebuilds them on the player's session, or leaves them null when there is
        // no player.
        if (!globalFx) return
        globalFx = false
        try { eq?.release() } catch (_: Throwable) {}
        try { bassBoost?.release() } catch (_: Throwable) {}
        try { virt?.release() } catch (_: Throwable) {}
        try { loud?.release() } catch (_: Throwable) {}
        try { (dyn as? AudioEffect)?.release() } catch (_: Throwable) {}
        eq = null; bassBoost = null; virt = null; loud = null; dyn = null
        // globalFx is already false here, so the guard in attachEffects lets the real session
        // through.
        player?.let { attachEffects(it.audioSessionId) }
    }

    internal fun attachEffects(sessionId: Int, global: Boolean = false) {
        // A real session never replaces the global slot; session 0 is
        // only used for the global slot.
        if (!global && globalFx) return
        if (!global && sessionId == 0) return
        // From here on, every effect is rebuilt. A global attach sets globalFx and a session
        // attach clears it.
        globalFx = global
        // Old handles are released before new ones are created on the same session.
        try { eq?.release() } catch (_: Throwable) {}
        try { bassBoost?.release() } catch (_: Throwable) {}
        try { virt?.release() } catch (_: Throwable) {}
        // Each constructor is tried on its own, so a throw leaves only that effect null and the
        // rest still attach.
        eq = try {
            Equalizer(FX_PRIORITY, sessionId).apply { watch(this) }
        } catch (_: Throwable) { null }
        bassBoost = try {
            BassBoost(FX_PRIORITY, sessionId).apply { watch(this) }
        } catch (_: Throwable) { null }
        virt = try {
            Virtualizer(FX_PRIORITY, sessionId).apply { watch(this) }
        } catch (_: Throwable) { null }
        try { loud?.release() } catch (_: Throwable) {}
        try { (dyn as? AudioEffect)?.release() } catch (_: Throwable) {}
        loud = try { LoudnessEnhancer(sessionId).apply { watch(this) } } catch (_: Throwable) { null }
        // DynamicsProcessing is tried only on API 28+, and watch is added when the returned object
        // is an AudioEffect.
        dyn = if (Build.VERSION.SDK_INT >= 28) {
            try { Dyn28.create(sessionId)?.also { (it as? AudioEffect)?.let(::watch) } }
            catch (_: Throwable) { null }
        } else null
        // The shared EnvironmentalReverb is created once, on session 0 as an aux effect, and
        // survives re-attaches; only release frees it.
        if (reverb == null) {
            reverb = try { EnvironmentalReverb(0, 0) } catch (_: Throwable) { null }
        }
        // Capabilities are recomputed from the fresh handles every time, and sessionId records
        // where they now live.
        _state.value = _state.value.copy(
            caps = Caps(
                dynamics = dyn != null,
                equalizer = eq != null,
                loudness = loud != null,
                reverb = reverb != null,
                virtualizer = virt?.strengthSupported == true,
                bass = bassBoost?.strengthSupported == true,
                probed = true
            ),
            sessionId = sessionId
        )
        // Pushes the saved settings into the newly created handles.
        reapplyFx()
    }

    /** Re-apply the user's settings whenever an effect regains control. */
    private fun watch(e: AudioEffect) {
        // Posting moves the re-apply out of the callback and onto the main looper.
        try { e.setControlStatusListener { _, hasControl ->
            if (hasControl) main.post { reapplyFx() }
        } } catch (_: Throwable) {}
    }

    /** Idempotent re-apply of the user's last choices. */
    fun reapplyFx() {
        // This guard is needed because setPreset, setBass and applyPro can lead through
        // ensureGlobalFx to attachEffects, which calls reapplyFx again. The flag turns that inner
        // call into a no-op, and finally clears it even when a step throws.
        if (reapplying) return
        reapplying = true
        try {
            val s = _state.value
            // Preset, bass and virtualizer are replayed only when the user set them. applyPro runs
            // last, so its DJ stage decides the final bass and virtualizer strength.
            if (s.eqPreset >= 0) setPreset(s.eqPreset)
            if (s.bass > 0) setBass(s.bass)
            if (s.virtualizer > 0) setVirtualizer(s.virtualizer)
            applyPro()
        } finally { reapplying = false }
    }

    /** Global mode: recreate the effects when none exist or one lost
     *  control, at most once every 2s. */
    private fun ensureGlobalFx() {
        // Skipped outside global mode and while a re-apply is already running.
        if (!globalFx || reapplying) return
        val alive = listOfNotNull(eq, bassBoost, virt, loud, dyn as? AudioEffect)
        // Counts as lost when no effect exists or when any effect reports no control; a throwing
        // hasControl counts as no control.
        val lost = alive.isEmpty() ||
            alive.any { !runCatching { it.hasControl() }.getOrDefault(false) }
        val now = SystemClock.uptimeMillis()
        // Example: a loss seen at uptime 10000 after a recreate at 9000 waits; at 11001 the
        // effects are recreated.
        if (lost && now - globalRecreatedAt > 2000) {
            globalRecreatedAt = now
            // attachEffects re-applies the fx state itself.
            attachEffects(0, global = true)
        }
    }

    /** True when at least one effect currently has control. */
    fun globalControl(): Boolean {
        // A single effect with control is enough to return true; effects that throw count as
        // false.
        for (e in listOfNotNull(eq, bassBoost, virt, loud, dyn as? AudioEffect)) {
            if (runCatching { e.hasControl() }.getOrDefault(false)) return true
        }
        return false
    }

    /** Plan Clarity Max from the pro settings and DJ knobs, then apply EQ,
     *  boost, surround and the DJ effects. */
    private fun applyPro() {
        // May rebuild the global effects first, so the rest of this method writes to fresh
        // handles.
        ensureGlobalFx()
        val s = _state.value
        val knobs = s.dj.knobs
        // hasSound turns the EQ stage on when any DJ tone knob is above zero, even with the pro EQ
        // off.
        val hasSound = MusicDj.effective(knobs).let {
            it.bass > 0 || it.treble > 0 || it.vocal > 0
        }
        // planPct combines the boost percent, the EQ state, the pro gains merged with the knobs,
        // Clarity Max and limiter availability into one plan.
        val plan = ClarityMax.planPct(
            s.pro.boostPct,
            s.pro.eqOn || hasSound,
            MusicDj.combinedGains(s.pro.gains, s.pro.eqOn, knobs),
            s.pro.clarityMax,
            limiterAvailable()
        )
        // Stored so applyDjEffects and other readers of lastPlan see the values just applied.
        lastPlan = plan

        // Order matters. applyBoost and applySurround set loudness and virtualizer from the plan
        // and the preset. applyDjEffects then rewrites them with the maximum that includes the
        // knobs, and its room reverb replaces the surround aux send.
        applyEq10(plan.eqOn, plan.eqGains)
        applyBoost(plan)
        applySurround(s.pro.surround)
        applyDjEffects()
    }

    /** DJ knobs → bass boost, width, loudness, room reverb and balance.
     *  Each effect takes the stronger of its own dial and the knob. */
    private fun applyDjEffects() {
        val s = _state.value
        val k = s.dj.knobs
        try {
            bassBoost?.let {
                if (it.strengthSupported) {
                    // Example: a bass dial of 300 and a knob strength of 500 give 500. The result
                    // is clamped to 0..1000, and 0 disables the effect.
                    val bb = maxOf(s.bass, MusicDj.bassStrength(k)).coerceIn(0, 1000)
                    it.setStrength(bb.toShort())
                    it.setEnabled(bb > 0)
                }
            }
        } catch (_: Throwable) {}
        try {
            // An out-of-range surround index falls back to the first preset.
            val pre = MusicPro.SURROUND
                .getOrElse(s.pro.surround) { MusicPro.SURROUND[0] }
            virt?.let {
                if (it.strengthSupported) {
                    val vz = maxOf(s.virtualizer, pre.virtualizer, MusicDj.widthStrength(k)).coerceIn(0, 1000)
                    it.setStrength(vz.toShort())
                    it.setEnabled(vz > 0)
                }
            }
        } catch (_: Throwable) {}
        try {
            loud?.let {
                // The larger of the knob's loudness gain and the plan's loudMb wins, so the knob
                // can only raise the boost.
                val boost = maxOf(MusicDj.loudnessMb(k, 0), lastPlan.loudMb)
                it.setTargetGain(boost)
                it.setEnabled(boost > 0)
            }
        } catch (_: Throwable) {}
        // Stock preset reverb as the DJ "room", created lazily on first use.
        val room = MusicDj.effective(k).reverb
        // The PresetReverb is made once, on session 0, and kept. A failure clears the field so the
        // next call builds a new one.
        if (room > 0) {
            try {
                val r = presetReverb ?: PresetReverb(0, 0).also { presetReverb = it }
                // room indexes REVERBS directly, so effective must keep it inside that list.
                r.preset = MusicDj.REVERBS[room].presetId
                r.enabled = true
                // Sends the player's output to this reverb at full level, replacing the surround
                // aux send.
                player?.setAuxEffectInfo(AuxEffectInfo(r.id, 1f))
            } catch (_: Throwable) { presetReverb = null }
        } else {
            // With the room at zero, the reverb is only disabled, not released.
            try { presetReverb?.enabled = false } catch (_: Throwable) {}
        }
        // L/R balance via DynamicsProcessing on API 28+.
        (dyn)?.let {
            if (Build.VERSION.SDK_INT >= 28) {
                try {
                    // balanceDb turns the balance knob into a left and right dB pair for
                    // Dyn28.balance.
                    val (l, r) = MusicDj.balanceDb(k.balance)
                    Dyn28.balance(it, l, r)
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Created lazily by applyDjEffects and freed only by release.
     */
    private var presetReverb: PresetReverb? = null

    /**
     * With a link, the clamped tempo goes to the page as its rate and the player is not touched.
     * Otherwise tempo and semitone pitch go to the player together.
     */
    private fun applyTempo() {
        val dj = _state.value.dj
        // Linked pages get the tempo as their playback rate.
        link?.let { l ->
            l.rate(MusicDj.clampTempo(dj.tempo))
            return
        }
        try {
            player?.playbackParameters = PlaybackParameters(
                MusicDj.clampTempo(dj.tempo), MusicDj.pitchFactor(dj.semis)
            )
        } catch (_: Throwable) {}
    }

    /**
     * Updates the snapshot before saving; with no context and no app, the change stays in memory
     * only.
     */
    private fun saveDj(ctx: Context?, d: MusicDj.Saved) {
        _state.value = _state.value.copy(dj = d)
        (ctx ?: app)?.let { MusicDj.save(it.applicationContext, d) }
    }

    /**
     * The same once-only load that ensure performs.
     */
    fun loadDj(ctx: Context) { if (!djLoaded) { djLoaded = true; _state.value = _state.value.copy(dj = MusicDj.load(ctx.applicationContext)) } }

    fun setKnobs(ctx: Context, k: MusicDj.Knobs) {
        // Clamps the knobs and clears the name, so a hand-edited setup no longer shows a mood or
        // preset name.
        saveDj(ctx, _state.value.dj.copy(knobs = MusicDj.clamp(k), mood = ""))
        applyPro()
    }

    fun setTempoPitch(ctx: Context, tempo: Float, semis: Float) {
        saveDj(ctx, _state.value.dj.copy(
            tempo = MusicDj.clampTempo(tempo),
            semis = MusicDj.clampSemitones(semis)
        ))
        // publish refreshes the speed in the snapshot from the player.
        applyTempo()
        publish()
    }

    fun setCrossfade(ctx: Context, sec: Int) {
        // Only stored; the ticker reads the crossfade on its next run.
        saveDj(ctx, _state.value.dj.copy(crossfade = MusicDj.clampCrossfade(sec)))
    }

    fun setViz(ctx: Context, v: MusicDj.Viz) {
        saveDj(ctx, _state.value.dj.copy(viz = v))
    }

    /** One-tap mood: EQ preset, DJ knobs and tempo together. */
    fun applyMood(ctx: Context, m: MusicDj.Mood) {
        // The preset part applies only when the mood names an existing pro preset. The knobs and
        // tempo always apply, and the pitch resets to 0 semitones.
        MusicPro.PRESETS.firstOrNull { it.name == m.preset }?.let { p ->
            savePro(ctx, _state.value.pro.copy(
                eqOn = true, eqName = p.name, gains = p.gainsDb
            ))
        }
        saveDj(ctx, _state.value.dj.copy(
            knobs = MusicDj.clamp(m.knobs),
            tempo = m.tempo,
            semis = 0f,
            mood = m.name
        ))
        // Effects, tempo and snapshot are refreshed in that order after both saves.
        applyPro()
        applyTempo()
        publish()
    }

    fun cueTap(i: Int) {
        val s = _state.value
        // cueTap returns the updated cue list and a seek target, negative for none; the position
        // is read before the state changes.
        val (cues, seek) = MusicDj.cueTap(s.cues, i, position())
        _state.value = s.copy(cues = cues)
        if (seek >= 0) seekTo(seek)
    }

    fun cueClear(i: Int) {
        val s = _state.value
        _state.value = s.copy(cues = MusicDj.cueClear(s.cues, i))
    }

    /** One-button loop: first tap = start, second = end, third clears. */
    fun loopTap() {
        val s = _state.value
        val at = position()
        _state.value = when {
            s.loopA < 0 -> s.copy(loopA = at, loopB = -1)
            // A second tap must land more than 200 ms past A. With A at 10000, a tap at 10150
            // clears the loop instead of setting B, and any tap once B is set clears both.
            s.loopB < 0 && at > s.loopA + 200 -> s.copy(loopB = at)
            else -> s.copy(loopA = -1, loopB = -1)
        }
    }

    /** Clears both loop points. */
    fun loopAClear() { _state.value = _state.value.copy(loopA = -1, loopB = -1) }

    /** Jog scrub: drag an angle around the platter. */
    fun jog(angleDeg: Float) {
        // A linked page takes the jog through seekTo, using the page or player clock; otherwise
        // the player is sought directly.
        if (link != null) { seekTo(MusicDj.jogTarget(position(), angleDeg, duration())); return }
        val p = player ?: return
        p.seekTo(MusicDj.jogTarget(p.currentPosition, angleDeg, p.duration))
    }

    /**
     * Main-thread loop posted by ensure and removed by release; each run re-posts itself.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p0 = player
            // Without a player, only a global link keeps the loop going. Otherwise the runnable
            // stops re-posting until ensure posts it again.
            if (p0 == null) {
                // Global web mode: no local player, so the A-B loop is
                // enforced from the page's clock.
                link?.let { l ->
                    if (l.global) {
                        try {
                            val dj = _state.value
                            // loopTarget returns a position to jump to, or a negative number when
                            // no jump is needed.
                            val to = MusicDj.loopTarget(position(), dj.loopA, dj.loopB)
                            if (to >= 0) seekTo(to)
                        } catch (_: Throwable) {}
                        main.postDelayed(this, 100)
                    }
                }
                return
            }
            try {
                val dj = _state.value
                val pos = position()
                // A-B loop; a linked page is seeked through seekTo.
                MusicDj.loopTarget(pos, dj.loopA, dj.loopB).let { to ->
                    if (to >= 0) { if (link != null) seekTo(to) else p0.seekTo(to) }
                }
                // Crossfade volume (skip-aware); full volume when linked or off.
                val vol = if (link != null || dj.dj.crossfade <= 0) 1f else MusicDj.skipAwareVolume(
                    pos, duration(), dj.dj.crossfade, userSkipped
                )
                // Linked streams and a crossfade of 0 get full volume. Otherwise skipAwareVolume
                // computes the volume from position, duration, the crossfade seconds and
                // userSkipped.
                p0.volume = vol
            } catch (_: Throwable) {}
            // Poll every 100ms while playing, 500ms otherwise.
            val p = player
            main.postDelayed(this, if (p != null && p.isPlaying) 100L else 500L)
        }
    }

    /** Unsupported-device message for a feature, "" when available. */
    fun unsupportedMessage(feature: String): String {
        // Before the first attach, every feature gets the start-a-song message, whatever the
        // device supports.
        val c = _state.value.caps
        if (!c.probed) return "Start a song first — audio effects attach to playback."
        // Unknown feature names count as supported and return an empty string.
        val ok = when (feature) {
            "eq10" -> c.tenBand
            "surround" -> c.virtualizer || c.reverb
            "boost" -> c.loudness
            "loudness" -> c.loudness
            "balance" -> c.dynamics
            "bass" -> c.bass
            "width" -> c.virtualizer
            "reverb" -> c.reverb
            else -> true
        }
        if (ok) return ""
        return when (feature) {
            "eq10" -> "This device doesn't support an equalizer for apps."
            "surround" -> "3D surround (Virtualizer / reverb) isn't supported on this device."
            "boost" -> "Volume booster (LoudnessEnhancer) isn't supported on this device."
            "loudness" -> "Loudness (LoudnessEnhancer) isn't supported on this device."
            "balance" -> "Stereo balance needs Android 9+ audio processing (not available on this device)."
            "bass" -> "Bass boost isn't supported on this device."
            "width" -> "3D width (Virtualizer) isn't supported on this device."
            "reverb" -> "Room reverb isn't supported on this device — 3D uses the virtualizer only."
            else -> "Not supported on this device."
        }
    }

    fun setEq10(ctx: Context, on: Boolean, gains: List<Float>, name: String) {
        val s = _state.value
        // Each gain is clamped by MusicPro.clampDb before saving, and applyPro then makes the new
        // settings live.
        savePro(ctx, s.pro.copy(eqOn = on, eqName = name, gains = gains.map { MusicPro.clampDb(it) }))
        applyPro()
    }

    /**
     * Converts dB to the percentage scale so both dials share one stored form.
     */
    fun setBoost(ctx: Context, db: Int) = setBoostPct(ctx, ClarityMax.dbToPct(db.toFloat()))

    /** Percentage boost dial; stores the percentage and its dB equivalent. */
    fun setBoostPct(ctx: Context, pct: Int) {
        val s = _state.value
        // A request below 100 becomes 100, and the upper bound comes from maxPct for the current
        // limiterLikely answer.
        val clamped = pct.coerceIn(100, ClarityMax.maxPct(limiterLikely()))
        // boostDb is the rounded dB of the clamped percent, and boostWarned stays true once any
        // value above 100 has been stored.
        savePro(ctx, s.pro.copy(
            boostPct = clamped,
            boostDb = Math.round(ClarityMax.pctToDb(clamped)),
            boostWarned = s.pro.boostWarned || clamped > 100
        ))
        applyPro()
    }

    fun setClarityMax(ctx: Context, on: Boolean) {
        val s = _state.value
        // Off caps the stored dB at 12; the percentage is left as is.
        savePro(ctx, s.pro.copy(
            clarityMax = on,
            boostDb = if (on) s.pro.boostDb else s.pro.boostDb.coerceAtMost(12)
        ))
        applyPro()
    }

    fun setSurround(ctx: Context, i: Int) {
        // Out-of-range indices are clamped to the surround list.
        savePro(ctx, _state.value.pro.copy(surround = i.coerceIn(0, MusicPro.SURROUND.lastIndex)))
        applyPro()
    }

    /**
     * Theme and layout are only stored; they do not touch the effects.
     */
    fun setTheme(ctx: Context, i: Int) {
        savePro(ctx, _state.value.pro.copy(theme = i))
    }

    fun setLayout(ctx: Context, l: MusicPro.Layout) { savePro(ctx, _state.value.pro.copy(layout = l)) }

    /**
     * Prefers DynamicsProcessing; the platform Equalizer is used only when dyn is null or the API
     * is below 28.
     */
    private fun applyEq10(on: Boolean, gains: List<Float>) {
        val d = dyn
        if (d != null && Build.VERSION.SDK_INT >= 28) {
            try { Dyn28.apply(d, on, gains) } catch (_: Throwable) {}
            // DynamicsProcessing supersedes the platform Equalizer.
            if (on) try { eq?.enabled = false } catch (_: Throwable) {}
            return
        }
        val e = eq ?: return
        try {
            // Turning the rack off leaves a chosen device preset running; with no preset, the
            // equalizer is disabled.
            if (!on) { if (_state.value.eqPreset < 0) e.enabled = false; return }
            val n = e.numberOfBands.toInt()
            val range = e.bandLevelRange
            // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz. mapToBands fits the
            // rack gains to this device's bands within bandLevelRange, which is in millibels.
            val freqs = (0 until n).map { e.getCenterFreq(it.toShort()) / 1000f }
            MusicPro.mapToBands(gains, freqs, range[0].toInt(), range[1].toInt()).forEachIndexed { i, v ->
                e.setBandLevel(i.toShort(), v.toShort())
            }
            e.enabled = true
        } catch (_: Throwable) {}
    }

    /** True when the DynamicsProcessing limiter is attached. */
    fun limiterAvailable(): Boolean = dyn != null && Build.VERSION.SDK_INT >= 28

    /** On API 28+, assume the limiter is available until the effects are probed. */
    fun limiterLikely(): Boolean = when {
        limiterAvailable() -> true
        Build.VERSION.SDK_INT < 28 -> false
        else -> !_state.value.caps.probed
    }

    /** The plan the UI shows — like applyPro's, but planned with limiterLikely(). */
    fun clarityPlan(): ClarityMax.Plan {
        // Uses limiterLikely instead of limiterAvailable so the UI can show a plan before any
        // effect is attached; the other inputs match applyPro.
        val s = _state.value
        val knobs = s.dj.knobs
        val hasSound = MusicDj.effective(knobs).let {
            it.bass > 0 || it.treble > 0 || it.vocal > 0
        }
        return ClarityMax.planPct(
            s.pro.boostPct,
            s.pro.eqOn || hasSound,
            MusicDj.combinedGains(s.pro.gains, s.pro.eqOn, knobs),
            s.pro.clarityMax,
            limiterLikely()
        )
    }

    /** LoudnessEnhancer gain plus the DynamicsProcessing limiter. */
    private fun applyBoost(p: ClarityMax.Plan) {
        // Target gain is in millibels, and zero or less disables the enhancer.
        try { loud?.let { it.setTargetGain(p.loudMb); it.setEnabled(p.loudMb > 0) } } catch (_: Throwable) {}
        val d = dyn
        if (d != null && Build.VERSION.SDK_INT >= 28) {
            // limiterOn and thresholdDb come from the plan; with dyn null, no limiter is set.
            try { Dyn28.limiter(d, p.limiterOn, p.thresholdDb) } catch (_: Throwable) {}
        }
    }

    /* Surround preset: virtualizer strength plus the shared EnvironmentalReverb
     * as an aux effect. */
    private fun applySurround(i: Int) {
        // Preset values pass through clampSurround before use, and a bad index falls back to
        // preset 0.
        val pre = MusicPro.SURROUND.getOrElse(i) { MusicPro.SURROUND[0] }
            .let(MusicPro::clampSurround)
        try {
            virt?.let {
                if (it.strengthSupported) {
                    it.setStrength(pre.virtualizer.toShort())
                    // The virtualizer stays enabled when either the preset or the user's own
                    // virtualizer dial is above zero.
                    it.setEnabled(pre.virtualizer > 0 || _state.value.virtualizer > 0)
                }
            }
        } catch (_: Throwable) {}
        val r = reverb
        val pl = player
        try {
            // The reverb is configured field by field from the preset, then becomes the player's
            // aux effect at send level 1.
            if (r != null && pre.reverbOn) {
                r.roomLevel = pre.roomLevel.toShort()
                r.roomHFLevel = pre.roomHfLevel.toShort()
                r.decayTime = pre.decayMs
                r.decayHFRatio = pre.decayHfRatio.toShort()
                r.reflectionsLevel = pre.reflectionsLevel.toShort()
                r.reflectionsDelay = pre.reflectionsDelayMs
                r.reverbLevel = pre.reverbLevel.toShort()
                r.reverbDelay = pre.reverbDelayMs
                r.diffusion = pre.diffusion.toShort()
                r.density = pre.density.toShort()
                r.enabled = true
                pl?.setAuxEffectInfo(AuxEffectInfo(r.id, 1f))
            } else {
                r?.enabled = false
                // Effect id 0 with level 0 detaches any aux effect from the player.
                pl?.setAuxEffectInfo(AuxEffectInfo(0, 0f))
            }
        } catch (_: Throwable) {}
    }

    private fun savePro(ctx: Context?, s: MusicPro.Settings) {
        // Snapshot first, then persistence, so the UI updates even when no context is available to
        // save with.
        _state.value = _state.value.copy(pro = s)
        (ctx ?: app)?.let { MusicPro.save(it.applicationContext, s) }
    }

    fun loadPro(ctx: Context) {
        if (!proLoaded) { proLoaded = true; _state.value = _state.value.copy(pro = MusicPro.load(ctx.applicationContext)) }
    }

    fun playStream(ctx: Context, url: String, title: String, referer: String?) {
        // Playing a plain stream ends any link first, so the page and the player are not driven
        // together.
        if (link != null) { unlink(ctx) }
        val host = try { URI(referer ?: url).host?.removePrefix("www.")?.removePrefix("m.") } catch (_: Throwable) { null }
        playStreamInner(ctx, url, title, host?.ifBlank { "Web" } ?: "Web", referer, "", autoPlay = true)
    }

    /** Request headers for web streams: page Referer/Origin, WebView cookies
     *  and any extra headers; the User-Agent goes to the factory separately. */
    private fun playStreamInner(ctx: Context, url: String, title: String, artist: String, referer: String?, artUri: String, autoPlay: Boolean, extra: Map<String, String> = emptyMap(), durationMs: Long = 0) {
        // Header precedence: Referer and Origin from the page come first, then WebView cookies for
        // the stream URL, then the caller's extras, which overwrite any of these.
        val headers = HashMap<String, String>()
        if (!referer.isNullOrBlank()) {
            headers["Referer"] = referer
            try {
                val u = URI(referer)
                // Origin is scheme and host only, so any port in the referer is dropped.
                headers["Origin"] = "${u.scheme}://${u.host}"
            } catch (_: Throwable) {}
        }
        try {
            val jar = CookieManager.getInstance().getCookie(url)
            if (!jar.isNullOrBlank()) headers["Cookie"] = jar
        } catch (_: Throwable) {}
        // A User-Agent in the extras is matched case-insensitively and kept out of the property
        // map, because the factory takes it through setUserAgent.
        extra.forEach { (k, v) -> if (!k.equals("User-Agent", ignoreCase = true)) headers[k] = v }
        val ua = extra.entries.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }?.value
            ?: defaultUa()
        httpFactory.setUserAgent(ua)
        // These headers replace the factory's previous ones and apply to every later request the
        // player makes until the next stream sets new ones or unlink clears them.
        httpFactory.setDefaultRequestProperties(headers)
        lastHeaders = headers + ("User-Agent" to ua)
        val track = listOf(Track(url, title.ifBlank { "Web audio" }, artist, durationMs = durationMs.coerceAtLeast(0), artUrl = artUri))
        // Autoplay goes through playQueue, which also ends any link. The linked path only prepares
        // and leaves the start to syncPlay.
        if (autoPlay) { playQueue(ctx, track, 0); return }
        val host = ensure(ctx)
        _state.value = _state.value.copy(queue = track, index = 0, error = null)
        // Starts at item 0, position 0.
        host.setMediaItems(track.map { item(it) }, 0, 0L)
        host.prepare()
    }

    /**
     * Empty when no equalizer exists or when reading its presets throws.
     */
    fun presets(): List<String> = try {
        eq?.let { e -> (0 until e.numberOfPresets).map { e.getPresetName(it.toShort()) } } ?: emptyList()
    } catch (_: Throwable) { emptyList() }

    /** Whether real DSP controls attached at all (null on some devices). */
    fun effectsAvailable(): Boolean = eq != null || bassBoost != null

    fun setPreset(i: Int) {
        try {
            eq?.let { e ->
                // A negative index disables the equalizer. The index is stored even when no equalizer
                // exists, so reapplyFx can replay it later.
                if (i < 0) e.enabled = false else { e.usePreset(i.toShort()); e.enabled = true }
            }
        } catch (_: Throwable) {}
        _state.value = _state.value.copy(eqPreset = i)
    }

    fun setBass(v: Int) {
        // The strength is clamped to 0..1000 for the effect but the raw value is stored; 0
        // disables the effect.
        try { bassBoost?.let { if (it.strengthSupported) { it.setStrength(v.coerceIn(0, 1000).toShort()); it.enabled = v > 0 } } } catch (_: Throwable) {}
        _state.value = _state.value.copy(bass = v)
    }

    fun setVirtualizer(v: Int) {
        try { virt?.let { if (it.strengthSupported) { it.setStrength(v.coerceIn(0, 1000).toShort()); it.enabled = v > 0 } } } catch (_: Throwable) {}
        _state.value = _state.value.copy(virtualizer = v)
    }

    fun setShuffle(on: Boolean) {
        // Without a player, the setting is not kept, and publish also returns early.
        player?.run { shuffleModeEnabled = on }
        publish()
    }

    /** Off → all → one → off. */
    fun cycleRepeat() {
        val p = player ?: return
        p.repeatMode = when (p.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        publish()
    }

    fun playQueue(ctx: Context, tracks: List<Track>, start: Int) {
        // An empty list is ignored. start is clamped, so with 3 tracks a start of 7 becomes 2 and
        // -1 becomes 0.
        if (tracks.isEmpty()) return
        // A linked page is shut down through WebMusicPro before the local queue takes over.
        if (link != null) { WebMusicPro.sessionOff(); WebMusicPro.stop(ctx) }
        val p = ensure(ctx)
        _state.value = _state.value.copy(queue = tracks, index = start.coerceIn(0, tracks.size - 1), error = null)
        p.setMediaItems(tracks.map { item(it) }, start.coerceIn(0, tracks.size - 1), 0L)
        p.prepare()
        p.play()
    }

    /** Mirror a queue edit into the state. */
    private fun applyQueue(r: MusicQueueOps.Result) {
        val s = _state.value
        _state.value = s.copy(queue = r.queue, index = r.index)
    }

    fun playNext(ctx: Context, t: Track) {
        // When linked, with no player or with an empty queue, the track starts as a new one-item
        // queue instead of being inserted.
        if (link != null || player == null || _state.value.queue.isEmpty())
            return playQueue(ctx, listOf(t), 0)   // nothing playing → start it
        val p = player ?: return
        // MusicQueueOps works out the new queue, index and insertion point from the player's
        // current item; a throw from the player skips the snapshot update.
        val r = MusicQueueOps.playNext(_state.value.queue, p.currentMediaItemIndex, t)
        try { p.addMediaItem(r.insertedAt, item(t)); applyQueue(r) } catch (_: Throwable) {}
    }

    fun addToQueue(ctx: Context, t: Track) {
        if (link != null || player == null || _state.value.queue.isEmpty())
            return playQueue(ctx, listOf(t), 0)
        val p = player ?: return
        val r = MusicQueueOps.add(_state.value.queue, p.currentMediaItemIndex, t)
        // Appends to the end of the player's list while MusicQueueOps supplies the matching
        // snapshot queue.
        try { p.addMediaItem(item(t)); applyQueue(r) } catch (_: Throwable) {}
    }

    fun moveInQueue(from: Int, to: Int) {
        val p = player ?: return
        val r = MusicQueueOps.move(_state.value.queue, p.currentMediaItemIndex, from, to)
        // MusicQueueOps returns the same list instance for a move that changes nothing, which this
        // identity check detects.
        if (r.queue === _state.value.queue) return   // unchanged
        try {
            // The index afterwards is read back from the player, which tracks where the current
            // item moved.
            p.moveMediaItem(from, to.coerceIn(0, r.queue.size - 1))
            applyQueue(r.copy(index = p.currentMediaItemIndex))
        } catch (_: Throwable) {}
    }

    fun removeFromQueue(at: Int) {
        val p = player ?: return
        val r = MusicQueueOps.remove(_state.value.queue, p.currentMediaItemIndex, at)
        if (r.queue === _state.value.queue) return   // unchanged
        // After removal, the player's index replaces the one MusicQueueOps computed.
        try { p.removeMediaItem(at); applyQueue(r.copy(index = p.currentMediaItemIndex)) } catch (_: Throwable) {}
    }

    /** Plays [tracks] from [start]; a playlist entry with a start offset (CUE) is sought to. */
    fun play(ctx: Context, tracks: List<Track>, start: Int, playEnts: List<PlEntry> = emptyList()) {
        playQueue(ctx, tracks, start)
        val at = playEnts.getOrNull(start)?.startMs ?: -1L
        if (at >= 0) main.postDelayed({ seekTo(at) }, 500)
    }

    /** Replaces the queue; the playing track keeps playing when it heads the new queue. */
    fun setQueue(tracks: List<Track>) {
        val p = player ?: return
        if (tracks.isEmpty()) return
        val cur = _state.value.current
        try {
            if (cur != null && tracks[0].uri == cur.uri) {
                val i = p.currentMediaItemIndex
                if (i + 1 < p.mediaItemCount) p.removeMediaItems(i + 1, p.mediaItemCount)
                if (i > 0) p.removeMediaItems(0, i)
                p.addMediaItems(tracks.drop(1).map { item(it) })
            } else p.setMediaItems(tracks.map { item(it) }, 0, 0L)
            _state.value = _state.value.copy(queue = tracks, index = p.currentMediaItemIndex)
        } catch (_: Throwable) {}
    }

    fun toggleShuffle(ctx: Context, on: Boolean) { ensure(ctx); setShuffle(on) }

    fun jumpTo(i: Int) {
        // Out-of-range indices are ignored; a valid jump starts at the beginning of that item and
        // plays.
        player?.let { if (i in 0 until it.mediaItemCount) { it.seekTo(i, 0); it.play() } }
    }

    fun toggle(ctx: Context) {
        // For a global page, its own isPlaying decides. For other links, the local player's
        // playWhenReady decides, but the command still goes to the page.
        link?.let { l ->
            // Global page: toggle it.
            if (l.global && l.isPlaying()) l.pause() else if (l.global) l.play() else {
                // Otherwise the local player's state decides: pause when
                // it is going, else play the page.
                val localPlaying = player?.playWhenReady == true
                if (!localPlaying) l.play() else l.pause()
            }
            return
        }
        val p = ensure(ctx)
        // Resuming locally prepares an idle player and rewinds an ended one to the start of its
        // current item before play.
        if (p.isPlaying) p.pause() else { if (p.playbackState == Player.STATE_IDLE) p.prepare(); if (p.playbackState == Player.STATE_ENDED) p.seekTo(p.currentMediaItemIndex, 0); p.play() }
    }
    fun play(ctx: Context) {
        link?.let { l -> l.play(); return }
        // Calls toggle only when not already playing, so play never pauses.
        if (!ensure(ctx).isPlaying) toggle(ctx)
    }
    fun pause() {
        link?.let { it.pause(); return }
        player?.pause()
    }
    fun next() {
        link?.let { it.next(); return }
        player?.run {
            // userSkipped marks the move for skipAwareVolume, and the volume resets to 1 before
            // the seek.
            userSkipped = true
            volume = 1f
            // At the end of the list, playback wraps to the first item.
            if (hasNextMediaItem()) seekToNextMediaItem()
            else if (mediaItemCount > 0) seekTo(0, 0L)
            resumeAfterSkip(this)
        }
    }
    fun prev() {
        link?.let { it.prev(); return }
        // Example: at 3500 ms the song restarts; at 2000 ms with an earlier item it moves back;
        // with no earlier item it restarts.
        player?.run {
            userSkipped = true
            volume = 1f
            // First press past 3s restarts the song, otherwise go back.
            if (currentPosition > 3000 || !hasPreviousMediaItem()) seekTo(0) else seekToPreviousMediaItem()
            resumeAfterSkip(this)
        }
    }

    /** Keep playback going after a manual skip. */
    private fun resumeAfterSkip(p: ExoPlayer) {
        try {
            if (p.playbackState == Player.STATE_IDLE) p.prepare()
            // Setting playWhenReady to true resumes even if the player was paused before the skip.
            p.playWhenReady = true
        } catch (_: Throwable) {}
    }
    fun seekTo(ms: Long) {
        // With a link, the page is always sought, and the local player follows only for a
        // non-global link.
        link?.let { l ->
            l.seek(ms.coerceAtLeast(0))
            // Non-global link: move the local player along with the page.
            if (!l.global) player?.seekTo(ms.coerceAtLeast(0))
            return
        }
        player?.seekTo(ms.coerceAtLeast(0))
    }

    /**
     * A global link reports the page's clock. A non-global link falls through to the player, and
     * without a player the result is 0.
     */
    fun position(): Long = link?.let { if (it.global) return it.positionMs() else null }
        ?: player?.currentPosition ?: 0L
    /**
     * Fallback order: a positive page duration in global mode, then the player's duration when its
     * current media id matches the current track's uri, then the track's stored duration, then 0.
     * Non-positive values, such as an unset player duration, are skipped.
     */
    fun duration(): Long = link?.let { if (it.global) it.durationMs() else 0L }
        ?.takeIf { it > 0 }
        ?: playerDurationFor(_state.value.current)?.takeIf { it > 0 }
        ?: _state.value.current?.durationMs ?: 0L

    private fun playerDurationFor(t: Track?): Long? {
        val p = player ?: return null
        if (t == null) return null
        return try {
            // mediaId is the track uri (see item), so a mismatch means the player's current item
            // is another track and its duration is not used.
            if (p.mediaItemCount <= 0) null
            else if (p.currentMediaItem?.mediaId == t.uri) p.duration else null
        } catch (_: Throwable) { null }
    }
    /**
     * The DJ tempo is stored clamped, while the player gets the raw value limited to 0.5..2.0
     * together with the current pitch.
     */
    fun setSpeed(s: Float) {
        // Linked pages get the tempo as their rate.
        link?.let { it.rate(MusicDj.clampTempo(s)) }
        _state.value = _state.value.copy(dj = _state.value.dj.copy(tempo = MusicDj.clampTempo(s)))
        player?.playbackParameters = PlaybackParameters(s.coerceIn(0.5f, 2.0f), MusicDj.pitchFactor(_state.value.dj.semis))
        publish()
    }

    /** Fires when the sleep timer runs out. */
    private val sleepRunnable = Runnable {
        // Only the local player is paused, never a linked page.
        player?.pause()
        // Clears sleepAtMs so the UI shows the timer as off.
        _state.value = _state.value.copy(sleepAtMs = 0)
    }

    /** 0 = off, else minutes. Replaces any previous timer. */
    fun setSleepTimer(minutes: Int) {
        // Any earlier timer is cancelled first, so at most one is pending.
        main.removeCallbacks(sleepRunnable)
        if (minutes <= 0) { _state.value = _state.value.copy(sleepAtMs = 0); return }
        // Example: 30 minutes gives 1,800,000 ms. sleepAtMs is the wall-clock time at that point,
        // while the runnable waits on the main looper's uptime clock.
        val ms = minutes * 60_000L
        main.postDelayed(sleepRunnable, ms)
        _state.value = _state.value.copy(sleepAtMs = System.currentTimeMillis() + ms)
    }

    fun item(t: Track): MediaItem {
        // Uses the uri as the media id, which playerDurationFor relies on; artwork is set only
        // when albumArtUri is non-blank.
        val b = MediaItem.Builder()
            .setUri(Uri.parse(t.uri))
            .setMediaId(t.uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(t.title)
                    .setArtist(t.artist)
                    .setAlbumTitle(t.album)
                    .apply { if (t.albumArtUri.isNotBlank()) setArtworkUri(Uri.parse(t.albumArtUri)) }
                    .build()
            )
        return b.build()
    }

    fun publish() {
        // Does nothing until a player exists.
        val p = player ?: return
        // The player's index, or -1 while the queue is empty.
        _state.value = _state.value.copy(
            index = p.currentMediaItemIndex.takeIf { _state.value.queue.isNotEmpty() } ?: -1,
            playing = p.isPlaying,
            buffering = p.playbackState == Player.STATE_BUFFERING,
            shuffle = p.shuffleModeEnabled,
            repeat = p.repeatMode,
            speed = p.playbackParameters.speed
        )
    }

    fun stop(ctx: Context) {
        // Linked pages are stopped through WebMusicPro.
        if (link != null) { WebMusicPro.stop(ctx); return }
        // Cancels the sleep timer and clears both the player's items and the snapshot's queue.
        main.removeCallbacks(sleepRunnable)
        player?.run { stop(); clearMediaItems() }
        _state.value = _state.value.copy(queue = emptyList(), index = -1, playing = false, sleepAtMs = 0)
        MusicService.sync(ctx.applicationContext)
    }

    /** Release an idle player with nothing queued. Linked mode keeps its player. */
    fun trimIdle() {
        if (link != null) return
        val p = player ?: return
        // The player is kept when anything is queued or playing; a throw while checking also keeps
        // it.
        try { if (p.mediaItemCount != 0 || p.isPlaying) return } catch (_: Throwable) { return }
        release()
    }

    fun release() {
        // Effects are released before the player, in separately guarded groups, so a failure in
        // one group does not stop the others.
        try { eq?.release(); bassBoost?.release(); virt?.release() } catch (_: Throwable) {}
        try { loud?.release() } catch (_: Throwable) {}
        try { (dyn as? AudioEffect)?.release() } catch (_: Throwable) {}
        try { reverb?.release() } catch (_: Throwable) {}
        try { presetReverb?.release() } catch (_: Throwable) {}
        presetReverb = null
        // The ticker is removed here; ensure posts a new one when it next builds a player.
        main.removeCallbacks(ticker)
        eq = null; bassBoost = null; virt = null; loud = null; dyn = null; reverb = null
        try { player?.release() } catch (_: Throwable) {}
        // With player null, the next call that needs one goes through ensure, which skips the
        // settings load because the load flags stay set.
        player = null
    }
}
