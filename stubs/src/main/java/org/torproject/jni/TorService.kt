// Stand-in for org.torproject.jni.TorService (info.guardianproject:tor-android), which no registry serves and
// whose native tor can't run here: a bound Service that opens a local SOCKS5 port (no-auth and username/password,
// CONNECT by name or address, resolved by this JVM, so the outside names reach the local stand-in servers; local
// connections leave from the exit relay's address EXIT_ADDRESS),
// and reports its bootstrap progress and ready state through ACTION_STATUS broadcasts and its properties.
package org.torproject.jni

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class TorService : Service() {

    inner class LocalBinder : Binder() {
        val service: TorService get() = this@TorService
    }

    private val binder = LocalBinder()
    @Volatile private var server: ServerSocket? = null

    /** The SOCKS port, or -1 until it listens. */
    @Volatile var socksPort = -1; private set
    /** Bootstrap percentage, 0..100, and tor's words for the current step. */
    @Volatile var bootstrapProgress = 0; private set
    @Volatile var bootstrapSummary = "Starting"; private set

    override fun onBind(intent: Intent?): IBinder {
        start()
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        start()
        return START_STICKY
    }

    @Synchronized private fun start() {
        if (server != null) return
        status(STATUS_STARTING)
        bootstrap(0, "Starting")
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        server = ss
        socksPort = ss.localPort
        bootstrap(50, "Listening on SOCKS port $socksPort")
        thread(name = "tor-socks", isDaemon = true) {
            while (!ss.isClosed) {
                val c = try { ss.accept() } catch (_: Throwable) { break }
                thread(name = "tor-socks-conn", isDaemon = true) { serve(c) }
            }
        }
        bootstrap(100, "Done")
        status(STATUS_ON)
    }

    override fun onDestroy() {
        status(STATUS_STOPPING)
        runCatching { server?.close() }
        server = null; socksPort = -1; bootstrap(0, "Stopped")
        status(STATUS_OFF)
        super.onDestroy()
    }

    private fun bootstrap(p: Int, summary: String) { bootstrapProgress = p; bootstrapSummary = summary }

    private fun status(s: String) {
        runCatching {
            sendBroadcast(Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, s).putExtra(EXTRA_SERVICE_PACKAGE_NAME, packageName))
        }
    }

    // ── SOCKS5 (RFC 1928, username/password RFC 1929) ──

    private fun serve(c: Socket) {
        c.use { sock ->
            val i = sock.getInputStream(); val o = sock.getOutputStream()
            if (i.read() != 5) return
            val methods = ByteArray(i.read().coerceAtLeast(0)).also { readFully(i, it) }
            val method = when {
                methods.contains(2) -> 2
                methods.contains(0) -> 0
                else -> { o.write(byteArrayOf(5, 0xFF.toByte())); return }
            }
            o.write(byteArrayOf(5, method.toByte())); o.flush()
            if (method == 2) {
                // Any name/password is taken: tor uses them only to pick a circuit.
                i.read(); readFully(i, ByteArray(i.read())); readFully(i, ByteArray(i.read()))
                o.write(byteArrayOf(1, 0)); o.flush()
            }
            val head = ByteArray(4).also { readFully(i, it) }
            val host = when (head[3].toInt()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { readFully(i, it) }).hostAddress
                4 -> InetAddress.getByAddress(ByteArray(16).also { readFully(i, it) }).hostAddress
                3 -> String(ByteArray(i.read()).also { readFully(i, it) })
                else -> { reply(o, 8); return }
            }
            val port = (i.read() shl 8) or i.read()
            if (head[1].toInt() != 1) { reply(o, 7); return }
            val up = Socket()
            try {
                val to = InetAddress.getByName(host)
                // Traffic leaves from the exit relay's address (on this machine, a loopback one).
                if (to.isLoopbackAddress && to is java.net.Inet4Address) up.bind(InetSocketAddress(InetAddress.getByName(EXIT_ADDRESS), 0))
                up.connect(InetSocketAddress(to, port), 30_000)
            } catch (_: java.net.UnknownHostException) { reply(o, 4); return }
            catch (_: java.net.ConnectException) { reply(o, 5); return }
            catch (_: java.net.SocketTimeoutException) { reply(o, 6); return }
            catch (_: Throwable) { reply(o, 1); return }
            up.use {
                reply(o, 0)
                val back = thread(isDaemon = true) { pipe(up.getInputStream(), o); runCatching { sock.shutdownOutput() } }
                pipe(i, up.getOutputStream()); runCatching { up.shutdownOutput() }
                back.join()
            }
        }
    }

    private fun reply(o: OutputStream, code: Int) {
        o.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)); o.flush()
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        runCatching {
            val b = ByteArray(16 * 1024)
            while (true) { val n = from.read(b); if (n < 0) break; to.write(b, 0, n); to.flush() }
        }
    }

    private fun readFully(i: InputStream, b: ByteArray) {
        var r = 0
        while (r < b.size) { val n = i.read(b, r, b.size - r); if (n < 0) throw java.io.EOFException(); r += n }
    }

    companion object {
        const val ACTION_STATUS = "org.torproject.android.intent.action.STATUS"
        const val EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS"
        const val EXTRA_SERVICE_PACKAGE_NAME = "org.torproject.android.intent.extra.SERVICE_PACKAGE_NAME"
        const val STATUS_OFF = "OFF"
        const val STATUS_ON = "ON"
        const val STATUS_STARTING = "STARTING"
        const val STATUS_STOPPING = "STOPPING"
        /** The exit relay's address, as the Tor exit list names it (stubs/data/check.torproject.org/exit-addresses). */
        const val EXIT_ADDRESS = "127.0.0.9"
    }
}
