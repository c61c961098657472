/*
 * Wraps the Cast framework and MediaRouter in one process-wide object whose only output is a
 * StateFlow of State, replaced through copy on every change. init fetches the shared CastContext,
 * its merged route selector and the MediaRouter, and registers the session listener.
 * startDiscovery then keeps the device list current through the router callback. connect selects a
 * route, and the session callbacks turn the result into connection state. castMedia, play, pause
 * and stop act on the current session's remote media client, so they need init to have succeeded
 * and a session to exist.
 */
package com.norletia.pro.cast

import android.content.Context
import android.content.Intent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google Cast wrapper. If the Cast SDK or Play services is unavailable
 * on the device, init reports unavailability instead of throwing.
 */
object CastController {

    /**
     * The id is the MediaRouter route id, and it is the value connect expects.
     */
    data class Device(val id: String, val name: String, val description: String)

    /**
     * The volume default of 0.5 matches the fallback used when a session's volume cannot be read.
     */
    data class State(
        val available: Boolean = false,
        val unavailableReason: String? = null,
        val devices: List<Device> = emptyList(),
        val connectedTo: String? = null,
        val connecting: Boolean = false,
        val playing: Boolean = false,
        val mediaTitle: String? = null,
        val volume: Double = 0.5,
        val error: String? = null,
    )

    /**
     * Writers replace the whole value, so collectors see each change as a new instance.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var castContext: CastContext? = null
    private var router: MediaRouter? = null
    private var selector: MediaRouteSelector? = null
    /**
     * This flag keeps the router callback from being added twice and lets stopDiscovery know
     * whether there is anything to remove.
     */
    private var discovering = false

    fun init(ctx: Context) {
        // Once a context is stored, later calls return at once, so startDiscovery can call init
        // every time without registering the listener again.
        if (castContext != null) return
        try {
            val cc = CastContext.getSharedInstance(ctx.applicationContext)
            castContext = cc
            selector = cc.mergedSelector
            router = MediaRouter.getInstance(ctx.applicationContext)
            cc.sessionManager.addSessionManagerListener(
                sessionListener,
                CastSession::class.java,
            )
            // A session that already exists does not fire onSessionStarted, so its connection is
            // copied into the state here.
            cc.sessionManager.currentCastSession?.let { connected(it) }
            _state.value = _state.value.copy(available = true, unavailableReason = null)
        } catch (t: Throwable) {
            // The whole State is replaced, which discards any devices or connection info set
            // earlier.
            _state.value = State(
                available = false,
                unavailableReason =
                    "Casting needs Google Play services, which is not available on this device.",
            )
        }
    }

    fun startDiscovery(ctx: Context) {
        // If init failed, router and selector stay null and the next two lines end discovery
        // quietly.
        init(ctx)
        val r = router ?: return
        val sel = selector ?: return
        if (!discovering) {
            // The discovery flag asks the router to scan actively instead of only reporting routes
            // it already knows.
            r.addCallback(sel, routerCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
            discovering = true
        }
        // Routes that are already known are listed at once rather than waiting for the first
        // callback.
        refreshRoutes()
    }

    fun stopDiscovery() {
        if (discovering) {
            try {
                router?.removeCallback(routerCallback)
            } catch (_: Throwable) {
            }
            // The flag is cleared even when removal throws, so the next startDiscovery adds the
            // callback again.
            discovering = false
        }
    }

    private fun refreshRoutes() {
        val r = router ?: return
        val sel = selector ?: return
        // This skips the default route, disabled routes and routes outside the Cast selector, and
        // a null description becomes an empty string.
        val list = r.routes
            .filter { !it.isDefault && it.isEnabled && it.matchesSelector(sel) }
            .map { Device(it.id, it.name, it.description ?: "") }
        _state.value = _state.value.copy(devices = list)
    }

    fun connect(deviceId: String) {
        val r = router ?: return
        // The id is searched among all router routes, not only the filtered device list.
        val route = r.routes.firstOrNull { it.id == deviceId }
        if (route == null) {
            _state.value = _state.value.copy(error = "Casting device not found.")
            return
        }
        // connecting stays true until the session listener reports a start or a failure.
        _state.value = _state.value.copy(connecting = true, error = null)
        try {
            r.selectRoute(route)
        } catch (t: Throwable) {
            _state.value = _state.value.copy(
                connecting = false,
                error = "Casting device not found.",
            )
        }
    }

    /**
     * Reading the volume can throw, and then 0.5 is stored; a missing device name becomes "Cast
     * device".
     */
    private fun connected(s: CastSession) {
        _state.value = _state.value.copy(
            connectedTo = s.castDevice?.friendlyName ?: "Cast device",
            connecting = false,
            volume = try {
                s.volume
            } catch (_: Throwable) {
                0.5
            },
            error = null,
        )
    }

    /**
     * This returns null when init never succeeded or when no Cast session is active.
     */
    private fun client(): RemoteMediaClient? = castContext?.sessionManager?.currentCastSession
        ?.remoteMediaClient

    /** Load the given media URL on the connected receiver and start playback. */
    fun castMedia(url: String, title: String, mime: String): Boolean {
        val c = client()
        if (c == null) {
            _state.value = _state.value.copy(error = "Connect to a casting device first.")
            return false
        }
        return try {
            // The MIME prefix picks the metadata type: "audio/mpeg" gives MEDIA_TYPE_MUSIC_TRACK,
            // while "video/mp4" or anything else gives MEDIA_TYPE_MOVIE.
            val meta =
                MediaMetadata(
                    if (mime.startsWith("audio")) MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
                    else MediaMetadata.MEDIA_TYPE_MOVIE,
                )
            // Only the receiver's copy is cut to 120 characters; mediaTitle in the state keeps the
            // full title.
            meta.putString(MediaMetadata.KEY_TITLE, title.take(120))
            val info = MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mime)
                .setMetadata(meta)
                .build()
            // The PendingResult from load is not awaited, so playing = true records that the
            // request was sent, not what the receiver did.
            c.load(
                MediaLoadRequestData.Builder()
                    .setMediaInfo(info)
                    .setAutoplay(true)
                    .build(),
            )
            _state.value = _state.value.copy(
                playing = true,
                mediaTitle = title,
                error = null,
            )
            true
        } catch (t: Throwable) {
            _state.value = _state.value.copy(error = "This media cannot be cast.")
            false
        }
    }

    fun play() {
        client()?.play()
        _state.value = _state.value.copy(playing = true)
    }

    fun pause() {
        client()?.pause()
        _state.value = _state.value.copy(playing = false)
    }

    fun stop() {
        client()?.stop()
        _state.value = _state.value.copy(playing = false, mediaTitle = null)
    }

    fun setVolume(v: Double) {
        castContext?.sessionManager?.currentCastSession?.let {
            try {
                // The value is clamped before use, so 1.4 becomes 1.0 and -0.2 becomes 0.0; the
                // state changes only if the session accepts it.
                it.volume = v.coerceIn(0.0, 1.0)
                _state.value = _state.value.copy(volume = v.coerceIn(0.0, 1.0))
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Stop casting: ends the Cast session and unselects the route.
     */
    fun disconnect() {
        try {
            // Passing true also asks the receiver to stop its app, and each step has its own try
            // so that a failure here still lets unselect run.
            castContext?.sessionManager?.endCurrentSession(true)
        } catch (_: Throwable) {
        }
        try {
            router?.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        } catch (_: Throwable) {
        }
        // The connection fields are cleared right away, without waiting for onSessionEnded, which
        // clears the same fields again.
        _state.value = _state.value.copy(
            connectedTo = null,
            playing = false,
            mediaTitle = null,
        )
    }

    /**
     * Open the system casting settings, falling back to wireless and then
     * general settings; returns without error if nothing matches.
     */
    fun openSystemCastSettings(ctx: Context) {
        // The targets run from most to least specific, and the first activity that starts ends the
        // loop.
        val candidates = listOf(
            Intent("android.settings.CAST_SETTINGS"),
            Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS),
            Intent(android.provider.Settings.ACTION_SETTINGS),
        )
        for (intent in candidates) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not
                // an Activity.
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Each route addition, removal or change rebuilds the full device list instead of patching it.
     */
    private val routerCallback = object : MediaRouter.Callback() {
        override fun onRouteAdded(r: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
        override fun onRouteRemoved(r: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
        override fun onRouteChanged(r: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
    }

    private val sessionListener = object : SessionManagerListener<CastSession> {
        // A started session and a resumed one both go through connected, which sets the name,
        // clears connecting and reads the volume.
        override fun onSessionStarted(s: CastSession, id: String) = connected(s)
        override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) = connected(s)
        override fun onSessionStarting(s: CastSession) {
            _state.value = _state.value.copy(connecting = true, error = null)
        }
        override fun onSessionStartFailed(s: CastSession, err: Int) {
            // A failed start clears connectedTo and sets an error that the UI can show.
            _state.value = _state.value.copy(
                connecting = false,
                connectedTo = null,
                error = "Could not connect to the casting device.",
            )
        }
        override fun onSessionEnded(s: CastSession, err: Int) {
            _state.value = _state.value.copy(
                connectedTo = null,
                playing = false,
                mediaTitle = null,
                connecting = false,
            )
        }
        // A failed resume only clears the connecting flag and sets no error.
        override fun onSessionResumeFailed(s: CastSession, err: Int) {
            _state.value = _state.value.copy(connecting = false)
        }
        // Ending, resuming and suspension leave the state unchanged; the final result arrives in
        // onSessionEnded or onSessionResumed.
        override fun onSessionEnding(s: CastSession) {}
        override fun onSessionResuming(s: CastSession, id: String) {}
        override fun onSessionSuspended(s: CastSession, reason: Int) {}
    }
}
