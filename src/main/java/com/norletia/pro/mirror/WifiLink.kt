package com.norletia.pro.mirror

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Same-Wi-Fi link — this phone listens so your PC just connects:
 *   :8790  HTTP pairing  — /nxt/hello, /nxt/state, /nxt/otp (PC sends the PIN
 *                          shown on the phone), /nxt/req and /nxt/stop
 *   :8791  tunnel        — once paired, the PC opens a raw stream here ("NXT <token>")
 *                          or the mouse channel ("NXTM <id>")
 *   :8792  local         — loopback port; each connection is spliced to a queued tunnel
 *   :45455 discovery     — UDP "NXTPRO?" answers "NXTPRO!8790|<model>|<want>|<id>" so
 *                          the PC can find the phone by itself. Pairing still needs
 *                          the PIN on screen.
 * One paired PC at a time; re-pairing needs the code again.
 */
object WifiLink {
    const val PORT = 8790
    const val TUNNEL = 8791
    const val LOCAL = 8792
    const val UDP = 45455

    @Volatile var want = ""             // what to serve now; empty = off
    @Volatile var id: String = ""       // random install id
    @Volatile var verified = false
    @Volatile var otp: String = ""      // the PIN shown on the phone
    @Volatile var token = ""
    @Volatile var pcIp = ""
    @Volatile var pcName = ""
    @Volatile var mousePc = ""          // name the mouse PC sent, or its IP
    @Volatile var reqKind = "mirror"   // what the current code was asked for (mirror / mouse)
    @Volatile var mouseSock: java.net.Socket? = null // the one live keyboard/mouse channel
    @Volatile var onMouse: ((Boolean) -> Unit)? = null
    @Volatile var expires = 0L

    private var mlock: WifiManager.MulticastLock? = null
    private fun holdLock(ctx: Context) {
        try {  // let broadcast discovery packets through while the link is on
            if (mlock == null) {
                val wm = ctx.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                mlock = wm.createMulticastLock("nxt-link").apply {
                    // Not reference-counted, so the single release in releaseLock always frees it.
                    setReferenceCounted(false); acquire()
                }
            }
        } catch (_: Throwable) {}
    }
    private fun releaseLock() {
        try { mlock?.release() } catch (_: Throwable) {}
        mlock = null
    }

    fun setWant(ctx: Context, w: String) {
        // Every "mouse..." variant collapses to "mouse", so they count as the same kind and share
        // one code.
        val ww = if (w.startsWith("mouse")) "mouse" else w
        // Computed before want is overwritten: a new kind, or a missing or expired code, mints a
        // PIN; repeating the same kind keeps the current one.
        val fresh = (ww != want || !pending())   // re-tapping the same kind must NOT re-mint the code
        want = ww
        log("want=$ww")
        if (ww.isEmpty()) { otp = ""; verified = false; releaseLock(); return }
        start(ctx); holdLock(ctx)
        if (fresh) newPin(ww)   // a fresh choice gets a fresh, short-lived code
    }

    @Synchronized
    fun newPin(kind: String) {
        // Always four digits with leading zeros, e.g. 7 becomes "0007".
        otp = String.format(java.util.Locale.US, "%04d", rnd.nextInt(10000))
        // toHexString drops leading zeros, so the token is up to 32 hex characters and may be
        // shorter.
        token = java.lang.Long.toHexString(rnd.nextLong()) + java.lang.Long.toHexString(rnd.nextLong())
        pcIp = ""; pcName = "PC"; verified = false; tries = 0; reqKind = kind
        // The code expires 15 minutes from now; after that pending() is false and /nxt/otp and
        // /nxt/req both refuse.
        expires = System.currentTimeMillis() + 15 * 60 * 1000   // 15 min to type it
    }

    private val tunnels = LinkedBlockingQueue<Socket>()
    private val rnd = SecureRandom()
    @Volatile private var started = false
    @Volatile private var tries = 0

    fun pending(): Boolean = otp.isNotEmpty() && System.currentTimeMillis() < expires
    private fun log(s: String) { runCatching { Log.i("NxtWifi", s) } }

    fun start(ctx: Context) {
        if (started) return
        started = true
        val app = ctx.applicationContext
        appCtx = app
        val prefs = app.getSharedPreferences("nxt_wifi_link", Context.MODE_PRIVATE)
        // The install id is kept in preferences, so it stays the same across restarts.
        id = prefs.getString("id", null) ?: run {
            val s = java.lang.Long.toHexString(rnd.nextLong()) + java.lang.Long.toHexString(rnd.nextLong())
            prefs.edit().putString("id", s).apply(); s
        }
        Thread({ httpLoop(app) }, "nxt-wifi-link").apply { isDaemon = true; start() }
        Thread({ udpLoop() }, "nxt-wifi-udp").apply { isDaemon = true; start() }
        Thread({ tunnelLoop() }, "nxt-wifi-tunnel").apply { isDaemon = true; start() }
        Thread({ localLoop() }, "nxt-wifi-local").apply { isDaemon = true; start() }
    }
    private var appCtx: Context? = null

    private fun httpLoop(ctx: Context) {
        while (true) {
            try {
                ServerSocket().use { ss ->
                    ss.reuseAddress = true
                    ss.bind(InetSocketAddress(PORT))
                    log("listening on all interfaces :$PORT")
                    while (true) {
                        val s = ss.accept()
                        Thread { try { s.use { handle(ctx, it) } } catch (_: Throwable) {} }.start()
                    }
                }
            } catch (e: Throwable) { log("http: $e") }
            // After any failure, such as the port still being in use, wait 3 s and bind again.
            Thread.sleep(3000)
        }
    }

    private fun handle(ctx: Context, s: Socket) {
        // Bounds how long a slow or silent client can hold this handler thread.
        s.soTimeout = 5000
        val first = readLine(s.getInputStream()) ?: return
        // Drain the headers up to the blank line; only the request line is used.
        while (true) { val l = readLine(s.getInputStream()); if (l.isNullOrEmpty()) break }
        val path = first.split(" ").getOrNull(1) ?: "/"
        // The request path has no scheme or host, so a dummy host is prefixed to let Uri split the
        // path from the query.
        val uri = Uri.parse("http://x$path")
        val ip = (s.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress ?: ""
        val j = JSONObject()
        when (uri.path) {
            "/nxt/hello" -> j.put("app", "nxtpro").put("name", Build.MODEL).put("want", want).put("id", id)
            "/nxt/state" -> j.put("verified", verified).put("casting", ScreenCast.running).put("status", ScreenCast.status)
            "/nxt/otp" -> {
                val code = (uri.getQueryParameter("code") ?: "").trim()
                // Same monitor as the @Synchronized newPin (both lock the WifiLink object), so a
                // PIN check never sees a half-reset code, token and tries.
                synchronized(this) {
                    when {
                        // NO PIN = not waiting for anyone (link off or code expired)
                        !pending() -> j.put("ok", false).put("err",
                            "No PIN on the phone. Open NxT PrO › Menu › Mirror or NorleTia Mouse on the phone.")
                        // Once paired, other addresses are turned away here without counting as
                        // tries, so they cannot burn the paired PC's code.
                        verified && ip != pcIp -> j.put("ok", false)
                            .put("err", "The phone is already connected to another PC.")
                        else -> {
                            tries++
                            if (tries > 5) {   // 10^4 PINs can't be guessed if 5 tries burn the code
                                otp = ""; verified = false   // a new code only comes from a tap on the phone
                                j.put("ok", false).put("err",
                                    "Too many wrong PINs. Open NxT PrO › Menu › Mirror or NorleTia Mouse on the phone again for a new PIN.")
                            } else if (code != otp) {
                                j.put("ok", false).put("err", "Wrong PIN. Check the PIN on your phone.")
                            } else {
                                verified = true; pcIp = ip; pcName = (uri.getQueryParameter("name") ?: "PC").take(40); tries = 0
                                j.put("ok", true).put("token", token).put("id", id).put("kind", reqKind).put("name", Build.MODEL)
                                // bring the chosen screen up on the phone: the touchpad for mouse,
                                // otherwise the pairing screen
                                val appCtx = ctx.applicationContext
                                Handler(Looper.getMainLooper()).post {
                                    try {
                                        if (reqKind == "mouse") { if (!TouchpadActivity.open) MirrorActivity.openMouse(appCtx) }
                                        else appCtx.startActivity(Intent(
                                            appCtx, WifiOtpActivity::class.java
                                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                    } catch (_: Throwable) {}
                                }
                            }
                        }
                    }
                }
            }
            // /nxt/req = the PC choosing what to connect for. It only succeeds while a
            // PIN is waiting on the phone and opens nothing here.
            "/nxt/req" -> {
                if (pending()) j.put("ok", true).put("name", Build.MODEL)
                else j.put("ok", false).put("err",
                    "On the phone open NxT PrO › Menu › Mirror or NorleTia Mouse first.")
            }
            "/nxt/stop" -> {
                // A stop from any other address changes nothing and gets an empty JSON object
                // back.
                if (ip == pcIp) {
                    verified = false; ScreenCast.stop(ctx)
                    try { mouseSock?.close() } catch (_: Throwable) {}
                    // A fresh code and token, so the old PC's token no longer opens a tunnel.
                    if (want.isNotEmpty()) newPin(want) // immediately ready for the next PC
                    j.put("ok", true)
                }
            }
            else -> j.put("err", "unknown")
        }
        val body = j.toString().toByteArray()
        s.getOutputStream().run {
            write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
            write(body); flush()
        }
    }

    private fun readLine(i: InputStream): String? {
        val b = StringBuilder()
        // Lines are capped at 4096 characters so one endless line cannot grow without bound.
        while (b.length < 4096) {
            // End of stream with nothing read gives null; a partial last line is still returned.
            val c = i.read(); if (c < 0) return if (b.isEmpty()) null else b.toString()
            if (c == '\n'.code) break
            if (c != '\r'.code) b.append(c.toChar())
        }
        return b.toString()
    }

    private fun udpLoop() {
        while (true) {
            try {
                DatagramSocket(null).use { ds ->   // null = unbound, so reuseAddress takes effect first
                    ds.reuseAddress = true
                    ds.broadcast = true
                    ds.bind(InetSocketAddress(UDP))
                    val buf = ByteArray(256)
                    while (true) {
                        val p = DatagramPacket(buf, buf.size)
                        ds.receive(p)
                        val msg = String(p.data, 0, p.length)
                        if (msg.startsWith("NXTPRO?")) {
                            // '|' separates the reply fields, so it is removed from the model
                            // name.
                            val names = "NXTPRO!$PORT|${Build.MODEL.replace('|', ' ')}|$want|$id"
                            val b = names.toByteArray()
                            ds.send(DatagramPacket(b, b.size, p.address, p.port))
                        }
                    }
                }
            } catch (e: Throwable) { log("udp: $e") }
            Thread.sleep(3000)
        }
    }

    private fun tunnelLoop() {
        while (true) {
            try {
                ServerSocket().use { ss ->
                    ss.reuseAddress = true
                    ss.bind(InetSocketAddress(TUNNEL))
                    while (true) {
                        val s = ss.accept()
                        Thread {
                            try {
                                s.soTimeout = 5000
                                val head = readLine(s.getInputStream()) ?: ""
                                val ip = (s.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress ?: ""
                                when {
                                    // mirror tunnel: needs the pairing token
                                    verified && token.isNotEmpty() && head == "NXT $token" && ip == pcIp -> {
                                        // Tunnels are long-lived and may sit idle, so the 5 s
                                        // header timeout is lifted once accepted.
                                        s.soTimeout = 0; s.tcpNoDelay = true
                                        while (true) { val old = tunnels.poll() ?: break; try { old.close() } catch (_: Throwable) {} }
                                        tunnels.offer(s)
                                    }
                                    // mouse channel: only while mouse is what the phone offers
                                    want == "mouse" && verified && ip == pcIp && head.startsWith("NXTM $id") -> {
                                        s.soTimeout = 0; s.tcpNoDelay = true
                                        // Only one mouse channel is kept; a new one closes the
                                        // previous socket.
                                        try { mouseSock?.close() } catch (_: Throwable) {}
                                        mouseSock = s
                                        // Whatever follows "NXTM <id>" is the PC's name; with
                                        // nothing there the IP is used.
                                        mousePc = head.removePrefix("NXTM $id").trim().ifEmpty { ip }
                                        log("mouse PC " + ip)
                                        Handler(Looper.getMainLooper()).post { onMouse?.invoke(true) }
                                    }
                                    else -> s.close()
                                }
                            } catch (_: Throwable) { try { s.close() } catch (_: Throwable) {} }
                        }.start()
                    }
                }
            } catch (_: Throwable) {}
            Thread.sleep(3000)
        }
    }

    /** Loopback port: each local connection takes the next tunnel queued by the PC
     *  (waiting up to 8 s) and both streams are piped into each other. */
    private fun localLoop() {
        while (true) {
            try {
                // Bound to loopback only, so just apps on this phone can reach the local port.
                ServerSocket(LOCAL, 4, InetAddress.getByName("127.0.0.1")).use { ss ->
                    while (true) {
                        val a = ss.accept()
                        a.tcpNoDelay = true
                        Thread {
                            // Waits up to 8 s for the PC to queue a tunnel; on timeout the local
                            // connection is closed.
                            val b = try { tunnels.poll(8, TimeUnit.SECONDS) } catch (_: Throwable) { null }
                            if (b == null) { try { a.close() } catch (_: Throwable) {} }
                            else { pipe(a, b); pipe(b, a) }
                        }.start()
                    }
                }
            } catch (_: Throwable) {}
            Thread.sleep(3000)
        }
    }
    private fun pipe(x: Socket, y: Socket) {
        Thread {
            val buf = ByteArray(65536)
            try {
                val i = x.getInputStream(); val o = y.getOutputStream()
                // Flushing each chunk keeps latency low instead of waiting for the buffer to fill.
                while (true) { val r = i.read(buf); if (r < 0) break; o.write(buf, 0, r); o.flush() }
            } catch (_: Throwable) {}
            try { x.close() } catch (_: Throwable) {}
            try { y.close() } catch (_: Throwable) {}
        }.apply { isDaemon = true }.start()
    }
}
