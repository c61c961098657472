package com.norletia.pro.tor

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.ProxyConfig
import com.norletia.pro.net.ProxyGuard
import com.norletia.pro.vpn.VpnManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request
import org.json.JSONObject
import org.torproject.jni.TorService
import java.util.Collections
import java.util.WeakHashMap

/**
 * The embedded Tor service: starts and binds it, polls its bootstrap, checks the circuit, and
 * holds the rules Tor tabs follow (HTTPS-only, onion detection, hardened WebViews, retries).
 */
object Tor {

    /** What the dot, the progress hub and the Tor tabs read. */
    data class Status(
        val ready: Boolean = false,
        val progress: Int = 0,
        val error: String? = null,
        val socksPort: Int = 0,
        val running: Boolean = false,
        val summary: String = "Off",
        val proxied: Boolean = false,
        val verified: Boolean = false,
    )

    internal val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status

    @Volatile internal var service: TorService? = null
    @Volatile internal var poll: Job? = null
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Uptime when the service was lost (0 = never). */
    @Volatile internal var lostAt = 0L
    /** True when this process set the WebView proxy override to Tor. */
    @Volatile var owning = false
        private set

    @Volatile private var app: Context? = null
    private var conn: TorServiceConnection? = null
    private var net: TorNetCallback? = null
    private val hardened: MutableSet<WebView> = Collections.newSetFromMap(WeakHashMap())

    private const val PREFS = "tor"
    private const val UA = "Mozilla/5.0 (Android 10; Mobile; rv:140.0) Gecko/140.0 Firefox/140.0"

    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)

    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", on).apply()
        if (on) start(ctx) else stop()
    }

    /** Starts and binds the Tor service once. */
    fun start(ctx: Context) {
        val a = ctx.applicationContext
        synchronized(this) {
            if (conn != null) return
            app = a
            TorFetch.extraRoots = ExtraRootsStream(a)
            _status.value = _status.value.copy(running = true, error = null, summary = "Starting Tor…")
            val c = TorServiceConnection(a)
            conn = c
            if (net == null) runCatching {
                val cb = TorNetCallback()
                (a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(cb)
                net = cb
            }
            val ok = runCatching { a.bindService(Intent(a, TorService::class.java), c, Context.BIND_AUTO_CREATE) }.getOrDefault(false)
            if (!ok) {
                conn = null
                _status.value = _status.value.copy(running = false, error = "Tor could not start", summary = "Tor could not start")
            }
        }
    }

    /** Unbinds the service and clears the status. */
    fun stop() {
        val a = app
        synchronized(this) {
            val c = conn
            conn = null
            if (a != null && c != null) runCatching { a.unbindService(c) }
        }
        poll?.cancel(); poll = null
        service = null
        if (owning) { ProxyGuard.clear(); owning = false }
        TorFetch.resetConnections()
        _status.value = Status()
    }

    /** Follows the bound service's bootstrap until it is unbound. */
    internal suspend fun pollLoop(app: Context) {
        var applied = 0
        while (scope.isActive) {
            val s = service ?: break
            val port = runCatching { s.socksPort }.getOrDefault(-1)
            val pct = runCatching { s.bootstrapProgress }.getOrDefault(_status.value.progress)
            val summary = runCatching { s.bootstrapSummary }.getOrNull()
            if (port > 0) TorKit.writePort(app, port)
            val ready = pct >= 100 && port > 0
            _status.value = _status.value.copy(
                ready = ready, progress = pct.coerceIn(0, 100), socksPort = port.coerceAtLeast(0), running = true,
                error = if (ready) _status.value.error else null,
                summary = if (ready) (if (_status.value.proxied) _status.value.summary else "Connected") else (summary ?: "Connecting to the Tor network…"),
            )
            if (ready && applied != port) {
                applied = port
                applyProxy(port)
                verify(port)
            }
            delay(if (ready) 3_000 else 500)
        }
    }

    /** Sets the WebView proxy override to Tor's SOCKS port where this process may (the :tor process). */
    fun applyProxy(port: Int): Boolean {
        if (port <= 0) return false
        owning = runCatching {
            ProxyGuard.set(ProxyGuard.Reason.TOR, VpnManager.connected(),
                ProxyConfig.Builder().addProxyRule("socks://127.0.0.1:$port").build(), { it.run() }, {})
        }.getOrDefault(false)
        return owning
    }

    /** Checks through the SOCKS port that traffic leaves through Tor. */
    suspend fun verify(port: Int) {
        val r = runCatching {
            TorFetch.clientFor(port).newCall(Request.Builder().url("https://check.torproject.org/api/ip").build()).execute().use {
                JSONObject(it.body?.string().orEmpty()).optBoolean("IsTor", false)
            }
        }
        val cur = _status.value
        _status.value = when {
            r.isFailure -> cur.copy(proxied = false, verified = false, error = "Circuit check failed: ${r.exceptionOrNull()?.message ?: "no answer"}")
            r.getOrDefault(false) -> cur.copy(proxied = true, verified = true, error = null, summary = "Connected to Tor")
            else -> cur.copy(proxied = true, verified = false, progress = 100, error = "Traffic did not leave through Tor", summary = "Not via Tor")
        }
    }

    /**
     * Blocks up to [timeoutMs] for a ready status with its SOCKS port known (starting Tor if
     * needed); the current status otherwise.
     */
    fun awaitReady(timeoutMs: Long): Status {
        val usable = { s: Status -> isReadyStatus(s) && (s.socksPort > 0 || s.error != null) }
        if (usable(_status.value)) return _status.value
        wake()
        return runBlocking { withTimeoutOrNull(timeoutMs) { status.first(usable) } } ?: _status.value
    }

    /** Starts Tor again after it was lost, or re-polls a bound service. */
    fun wake() {
        val a = app ?: return
        if (conn == null) { start(a); return }
        if (service != null && poll?.isActive != true) poll = scope.launch { pollLoop(a) }
    }

    /** The network changed: old circuits and connections are useless. */
    fun onNetChange() {
        TorFetch.resetConnections()
        if (_status.value.ready) newIdentity()
        wake()
    }

    /** Drops every open Tor connection, so the next requests build new circuits. */
    fun newIdentity(): Boolean {
        TorFetch.resetConnections()
        return service != null
    }

    fun isOnion(url: String?): Boolean = TorKit.hostOf(url)?.endsWith(".onion") == true

    /** Tor tabs load plain http only for onions; everything else is upgraded. */
    fun httpsOnly(url: String): String =
        if (url.startsWith("http://", true) && !isOnion(url)) "https://" + url.substring(7) else url

    /** A clear-text (non-onion) request a Tor tab refuses. */
    fun blocksInsecure(url: String): Boolean =
        (url.startsWith("http://", true) || url.startsWith("ws://", true)) && !isOnion(url)

    /** Retry schedule for a failing Tor load: onions are slower and get more time. */
    fun retryDelays(onion: Boolean): List<Long> =
        if (onion) listOf(3_000L, 8_000L, 15_000L) else listOf(2_000L, 5_000L)

    /** Keeps a Tor tab's WebView from sharing or keeping state. */
    fun isolate(wv: WebView) {
        val s = wv.settings
        s.cacheMode = WebSettings.LOAD_NO_CACHE
        @Suppress("DEPRECATION") s.saveFormData = false
        s.setGeolocationEnabled(false)
        runCatching { CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false) }
    }

    /** Turns off what can leak outside Tor or fingerprint the device, and gives the Tor identity. */
    fun harden(wv: WebView) {
        val s = wv.settings
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.setGeolocationEnabled(false)
        s.mediaPlaybackRequiresUserGesture = true
        @Suppress("DEPRECATION") s.databaseEnabled = false
        hardened.add(wv)
        identity(wv)
    }

    fun isHardened(wv: WebView): Boolean = wv in hardened

    /** The one user agent and text size every Tor tab shows. */
    fun identity(wv: WebView) {
        wv.settings.userAgentString = UA
        wv.settings.textZoom = 100
    }
}
