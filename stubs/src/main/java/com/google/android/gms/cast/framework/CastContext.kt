// Stand-in for play-services-cast-framework (CastContext, sessions), whose real classes load their code from Google
// Play services (a Dynamite module) and find receivers by mDNS, neither of which exists here. It reads the app's
// OPTIONS_PROVIDER_CLASS_NAME like the real one, publishes the receivers of this machine through a MediaRouter
// provider under the Cast category of the options' receiver app id, and starts a CastSession when such a route is
// selected, ending it when the route is unselected. The receiver is StandInReceiver (one "Living Room TV" running
// the Default Media Receiver): its RemoteMediaClient fetches the media it is asked to load.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.UUID

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var appId = "CC1AD845"
        fun setReceiverApplicationId(id: String) = apply { appId = id }
        fun build() = CastOptions(appId)
    }
}

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

abstract class SessionProvider

abstract class Session

class CastSession internal constructor(val castDevice: CastDevice?, internal val sessionId: String) : Session() {
    val remoteMediaClient: RemoteMediaClient = RemoteMediaClient()
    /** The receiver's volume, 0.0..1.0. */
    var volume: Double = 0.5
        set(v) { field = v.coerceIn(0.0, 1.0) }
}

interface SessionManagerListener<T : Session> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class SessionManager internal constructor() {
    private val listeners = mutableListOf<SessionManagerListener<CastSession>>()
    var currentCastSession: CastSession? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun <T : Session> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        if (type == CastSession::class.java) listeners += listener as SessionManagerListener<CastSession>
    }

    internal fun start(device: CastDevice) {
        if (currentCastSession?.castDevice?.deviceId == device.deviceId) return
        endCurrentSession(true)
        val s = CastSession(device, UUID.randomUUID().toString())
        listeners.toList().forEach { it.onSessionStarting(s) }
        currentCastSession = s
        listeners.toList().forEach { it.onSessionStarted(s, s.sessionId) }
    }

    fun endCurrentSession(stopCasting: Boolean) {
        val s = currentCastSession ?: return
        listeners.toList().forEach { it.onSessionEnding(s) }
        if (stopCasting) s.remoteMediaClient.stop()
        currentCastSession = null
        listeners.toList().forEach { it.onSessionEnded(s, 0) }
    }
}

class CastContext private constructor(ctx: Context, val castOptions: CastOptions) {
    val sessionManager = SessionManager()
    /** Routes of Cast receivers that run the options' receiver app. */
    val mergedSelector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(category(castOptions.receiverApplicationId)).build()

    init {
        val router = MediaRouter.getInstance(ctx)
        router.addProvider(StandInReceivers(ctx))
        router.addCallback(mergedSelector, object : MediaRouter.Callback() {
            override fun onRouteSelected(r: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
                receiverOf(route)?.let { sessionManager.start(it.device) }
            }
            override fun onRouteUnselected(r: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
                if (receiverOf(route) != null) sessionManager.endCurrentSession(true)
            }
        })
    }

    private fun receiverOf(route: MediaRouter.RouteInfo) = if (route.providerInstance !is StandInReceivers) null
        else StandInReceiver.ALL.firstOrNull { route.id.endsWith(":" + it.device.deviceId) }

    companion object {
        @Volatile private var shared: CastContext? = null

        private fun category(appId: String) = "com.google.android.gms.cast.CATEGORY_CAST/$appId"

        @JvmStatic
        @Synchronized
        fun getSharedInstance(context: Context): CastContext = shared ?: run {
            val app = context.applicationContext
            val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            val name = info.metaData?.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
                ?: throw IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be provided as a metadata in the AndroidManifest.xml with key com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME.")
            val provider = Class.forName(name).getDeclaredConstructor().newInstance() as OptionsProvider
            CastContext(app, provider.getCastOptions(app)).also { shared = it }
        }
    }

    /** Publishes each stand-in receiver as a route of the Cast category of the app ids it runs. */
    private class StandInReceivers(ctx: Context) : MediaRouteProvider(ctx) {
        init {
            setDescriptor(MediaRouteProviderDescriptor.Builder().addRoutes(StandInReceiver.ALL.map { rx ->
                MediaRouteDescriptor.Builder(rx.device.deviceId, rx.device.friendlyName)
                    .setDescription(rx.device.modelName)
                    .addControlFilters(rx.appIds.map { IntentFilter().apply { addCategory(category(it)) } } +
                        IntentFilter().apply { addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) })
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                    .setVolumeMax(20).setVolume(10)
                    .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                    .setEnabled(true).build()
            }).build())
        }

        override fun onCreateRouteController(routeId: String): RouteController? =
            StandInReceiver.byId(routeId)?.let { object : RouteController() {} }
    }
}

/** The receivers on this machine's "network": each runs the Default Media Receiver. */
internal class StandInReceiver(val device: CastDevice, val appIds: List<String>) {
    companion object {
        val ALL = listOf(StandInReceiver(CastDevice("stand-in-tv", "Living Room TV", "Chromecast (stand-in)"), listOf("CC1AD845")))
        fun byId(id: String) = ALL.firstOrNull { it.device.deviceId == id }
    }
}
