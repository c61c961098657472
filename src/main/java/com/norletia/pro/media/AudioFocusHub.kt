package com.norletia.pro.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app-wide audio owner. Sources ("music", "online", "player", "tab:<id>") report when they
 * start and stop; [AudioPolicy] decides who keeps playing, and its acts are carried out here:
 * system audio focus is requested or abandoned, and the other sources get "pause"/"play" through
 * the handler they [register]ed.
 */
object AudioFocusHub {
    private val policy = AudioPolicy()
    private val _owner = MutableStateFlow<String?>(null)
    /** The source that currently holds audio, or null. */
    val owner: StateFlow<String?> = _owner.asStateFlow()
    private val handlers = ConcurrentHashMap<String, (String) -> Unit>()
    private var am: AudioManager? = null
    private var request: AudioFocusRequest? = null
    // The source the user last tapped play/next on, so its start counts as user-requested.
    private var intentSource: String? = null
    private var intentAt = 0L
    private const val INTENT_MS = 3000L

    fun register(source: String, handler: (String) -> Unit) { handlers[source] = handler }

    fun unregister(source: String) { handlers.remove(source) }

    /** The user just asked [source] to play (or skip); its next start is treated as theirs. */
    fun userIntent(source: String) {
        synchronized(this) { intentSource = source; intentAt = SystemClock.uptimeMillis() }
    }

    private fun byUser(source: String): Boolean =
        intentSource == source && SystemClock.uptimeMillis() - intentAt < INTENT_MS

    fun willPlay(ctx: Context, source: String, user: Boolean = byUser(source)) {
        if (am == null) am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val acts = synchronized(this) { policy.start(source, SystemClock.uptimeMillis(), user) }
        run(acts)
    }

    fun stopped(source: String, byUser: Boolean = false) = run(synchronized(this) { policy.stopped(source, byUser) })

    fun userPause(source: String) = run(synchronized(this) { policy.userPause(source) })

    /** A page reports its media element playing or stopped. */
    fun onPagePlaying(ctx: Context, playing: Boolean, tabId: String) {
        val source = "tab:$tabId"
        if (playing) { if (source !in policy.playing) willPlay(ctx, source) } else stopped(source)
    }

    /** The music engine plays a web tab linked to it: the tab holds the audio. */
    fun linkedPlays(ctx: Context, tabKey: String) = willPlay(ctx, "tab:$tabKey", true)

    /**
     * Whether a surface of [kind] ("music", "page", "online") should show itself while [owner]
     * holds audio. Nobody holding audio shows every surface; a tab linked to the music engine
     * ([linked]) shows on the music surface too.
     */
    fun shows(kind: String, owner: String?, linked: Boolean = false): Boolean = when {
        owner == null -> true
        kind == "music" -> owner == "music" || (linked && AudioPolicy.isPage(owner))
        kind == "page" -> AudioPolicy.isPage(owner) || owner == "player"
        else -> owner == kind
    }

    private fun run(acts: List<AudioPolicy.Act>) {
        for (a in acts) when (a.kind) {
            AudioPolicy.Kind.REQUEST_GAIN -> requestFocus()
            AudioPolicy.Kind.ABANDON -> abandonFocus()
            AudioPolicy.Kind.PAUSE -> runCatching { handlers[a.source]?.invoke("pause") }
            AudioPolicy.Kind.RESUME -> runCatching { handlers[a.source]?.invoke("play") }
        }
        _owner.value = synchronized(this) { policy.playing.lastOrNull() }
    }

    private val listener = AudioManager.OnAudioFocusChangeListener { change ->
        val m = am ?: return@OnAudioFocusChangeListener
        run(synchronized(this) { policy.focus(change, m.mode, SystemClock.uptimeMillis()) })
    }

    private fun requestFocus() {
        val m = am ?: return
        val r = request ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .setOnAudioFocusChangeListener(listener)
            .build().also { request = it }
        runCatching { m.requestAudioFocus(r) }
    }

    private fun abandonFocus() {
        val m = am ?: return
        request?.let { r -> runCatching { m.abandonAudioFocusRequest(r) } }
    }
}
