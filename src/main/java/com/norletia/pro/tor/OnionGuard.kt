package com.norletia.pro.tor

import android.text.Html
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Dns

/**
 * Anti-flake layer for .onion browsing over Tor.
 *
 * Provides per-host concurrency limits and cooldowns, classification of filter/busy responses,
 * and per-domain circuit isolation through SOCKS5 username/password auth.
 *
 * Gating and verdicts only apply when the request is for a .onion host. Clearnet keeps plain behavior.
 */
object OnionGuard {

    /** Max concurrent .onion requests per hostname. */
    const val PER_HOST = 6

    /** Retry backoff waits. ~17s total. */
    val RETRY_WAITS = listOf(6_000L, 11_000L)

    // ---- per-host semaphores + cooldown ----
    private val sems = ConcurrentHashMap<String, Semaphore>()
    private val coolUntil = ConcurrentHashMap<String, Long>()

    fun sem(host: String): Semaphore =
        sems.getOrPut(host.lowercase()) { Semaphore(PER_HOST, true) }

    /**
     * Acquire a per-host slot. Returns an idempotent one-shot release.
     * If [onion] is false it is a no-op (returns a no-op release).
     */
    fun acquire(host: String, onion: Boolean, maxMs: Long = 120_000): () -> Unit {
        if (!onion) return {}
        waitCooldown(host, maxMs)
        val s = sem(host)
        val ok = s.tryAcquire(maxMs, TimeUnit.MILLISECONDS)
        if (!ok) return {} // gave up; un-gated, fall through
        val released = AtomicBoolean(false)
        return { if (released.compareAndSet(false, true)) s.release() }
    }

    /** Set a cooldown so later requests to [host] wait it out. */
    fun cool(host: String, ms: Long) {
        coolUntil[host.lowercase()] = System.currentTimeMillis() + ms
    }

    /** Clear the cooldown for [host]. */
    fun clearCool(host: String) {
        coolUntil.remove(host.lowercase())
    }

    /** Wait out an active cooldown (capped). */
    private fun waitCooldown(host: String, maxMs: Long) {
        val wait = coolingMs(host).coerceAtMost(maxMs)
        if (wait > 0) Thread.sleep(wait)
    }

    fun coolingMs(host: String, now: Long = System.currentTimeMillis()): Long {
        val u = coolUntil[host.lowercase()] ?: 0L
        return (u - now).coerceAtLeast(0)
    }

    /**
     * Wrap an InputStream so [release] fires when the stream reaches EOF or is closed.
     */
    fun gated(inp: InputStream, release: () -> Unit): InputStream = object : java.io.FilterInputStream(inp) {
        override fun read(): Int { val c = super.read(); if (c < 0) release(); return c }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = super.read(b, off, len); if (n < 0) release(); return n
        }
        override fun close() { try { super.close() } finally { release() } }
    }

    // ---- filter verdict ----
    enum class Verdict { OK, FILTER, PAGE } // PAGE = the site's own captcha/queue page

    private val KILL = listOf("ddos filter", "killed your path", "grab a new identity",
        "new identity and try again", "circuit has been killed", "endgame")
    private val OWN_PAGE = listOf(
        "captcha", "<form", "queue", "please wait",
        "checking your browser", "you are in line", "<input")

    /** Classify a response by code + small body head. */
    fun verdict(onion: Boolean, code: Int, bodyHead: String): Verdict {
        if (!onion) return Verdict.OK
        val h = bodyHead.lowercase()
        if (KILL.any { h.contains(it) } && (code >= 400 || "killed your path" in h || "ddos filter" in h))
            return Verdict.FILTER
        return when (code) {
            503, 403 -> if (OWN_PAGE.any { it in h }) Verdict.PAGE else Verdict.FILTER
            else -> Verdict.OK
        }
    }

    // ---- fresh-circuit socket tagging (SOCKS auth by registrable domain) ----

    /** Isolation key = registrable domain, so all subframes of a site share one circuit. */
    fun isolationKey(host: String): String {
        val h = host.lowercase().trimEnd('.')
        val parts = h.split('.')
        // crude public-suffix rule for the common case (.co.uk, .com.au, .com.br style); not for .onion
        val take = if (parts.size > 2 && !h.endsWith(".onion") && parts[parts.size - 2].length <= 3 && parts.last().length == 2) 3 else 2
        return parts.takeLast(take).joinToString(".")
    }

    /**
     * SocketFactory that wraps the socket with SOCKS5 username/password auth whose username is the
     * isolation key → Tor gives each registrable domain its own circuit.
     */
    class IsolatingFactory(private val port: Int) : javax.net.SocketFactory() {
        override fun createSocket(): Socket = Socks5Socket(port)
        override fun createSocket(h: String, p: Int): Socket =
            createSocket().apply { connect(InetSocketAddress.createUnresolved(h, p)) }
        override fun createSocket(h: String, p: Int, la: InetAddress?, lp: Int) = createSocket(h, p)
        override fun createSocket(a: InetAddress, p: Int): Socket =
            createSocket().apply { connect(InetSocketAddress(a, p)) }
        override fun createSocket(a: InetAddress, p: Int, la: InetAddress?, lp: Int) = createSocket(a, p)
    }

    /** Socket that opens Tor's SOCKS5 and does username/password auth keyed by [isolationKey]. */
    class Socks5Socket(private val torPort: Int) : Socket() {
        override fun connect(endpoint: java.net.SocketAddress?, timeout: Int) {
            val isa = endpoint as? InetSocketAddress ?: throw SocketException("bad address")
            val host = isa.hostString // unresolved .onion / domain (SOCKS5 domain type, no DNS)
            super.connect(InetSocketAddress("", torPort), timeout)
            // bound the handshake with a read timeout, then restore it for real traffic
            val prevTimeout = soTimeout
            soTimeout = if (timeout > 0) timeout else 90_000
            try {
                val i = getInputStream()
                val o = getOutputStream()
                handshake(i, o, host, isa.port, isolationKey(host))
            } catch (e: Throwable) {
                try { close() } catch (_: Throwable) {}
                throw e
            }
            soTimeout = prevTimeout
        }
    }

    private fun handshakeRead(s: InputStream): Int {
        val c = s.read()
        if (c < 0) throw java.io.EOFException("SOCKS closed")
        return c
    }

    fun handshake(i: InputStream, o: OutputStream, host: String, port: Int, user: String) {
        // greeting: ver=5, 1 method, 0x02 (user/pass)
        o.write(byteArrayOf(0x05, 0x01, 0x02))
        o.flush()
        if (handshakeRead(i) != 0x05 || handshakeRead(i) != 0x02) throw SocketException("SOCKS: no user/pass auth")
        // RFC1929 username/password sub-negotiation
        val u = user.toByteArray().take(255).toByteArray()
        val p = "norletia".toByteArray()
        o.write(byteArrayOf(0x01, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p)
        o.flush()
        handshakeRead(i)          // ver
        val status = handshakeRead(i)
        if (status != 0x00) throw SocketException("SOCKS auth refused")
        // connect request: ver cmd rsv atyp=domain (0x03) len host port
        val hb = host.toByteArray()
        if (hb.size > 255) throw SocketException("host too long")
        o.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, hb.size.toByte()) + hb +
            byteArrayOf((port shr 8).toByte(), port.toByte()))
        o.flush()
        // reply
        if (handshakeRead(i) != 0x05) throw SocketException("SOCKS bad reply") // ver
        val rep = handshakeRead(i)
        handshakeRead(i)          // rsv
        val atyp = handshakeRead(i)
        val skip = when (atyp) { 0x01 -> 4; 0x04 -> 16; 0x03 -> handshakeRead(i); else -> throw SocketException("SOCKS bad atyp") }
        for (k in 0 until skip + 2) handshakeRead(i) // addr + port
        if (rep != 0x00) throw ConnectException("SOCKS connect failed (tor reply $rep)" +
            if (rep == 0x04) " — host unreachable / onion descriptor not found" else "")
    }

    /** HTML shown when the filter still kills after retries. */
    fun busyPage(url: String): String = "<!doctype html><meta name=viewport content='width=device-width'>" +
        "<body style='font-family:sans-serif;padding:24px;text-align:center'>" +
        "<h3>Site busy — got a new Tor identity</h3>" +
        "<p>This onion's anti-DDoS filter turned away the connection. A fresh circuit was tried ${RETRY_WAITS.size} times." +
        " Busy sites often need a minute.</p>" +
        "<p><button style='font-size:18px;padding:12px 28px' onclick='location.reload()'>Try again</button></p>" +
        "<p style='color:#888;font-size:12px'>${Html.escapeHtml(url)}"

    /** Shared DNS that returns 0.0.0.0 for everything (connections go through SOCKS5 by hostname). */
    val remoteDns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> =
            listOf(InetAddress.getByAddress(hostname, byteArrayOf(0, 0, 0, 0)))
    }
}
