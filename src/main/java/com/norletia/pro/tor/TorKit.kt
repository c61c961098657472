/*
 * Dials through Tor's local SOCKS port and keeps that port in a file. socksConnect opens a fresh
 * socket, sends the greeting and then connectRequest's bytes, and returns the code that replyCode
 * reads back. reason turns a code into text, and retryable decides whether to redial. writePort
 * and readPort persist the port under the app's files directory.
 */
package com.norletia.pro.tor

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

object TorKit {
    /** Request bytes for a hostname and port (port in big-endian order). */
    fun connectRequest(host: String, port: Int): ByteArray {
        val hb = host.toByteArray(Charsets.US_ASCII)
        // A host outside 1 to 255 ASCII bytes makes require throw, which socksConnect reports as
        // -1.
        require(hb.size in 1..255)
        // The port is split high byte first, so port 443 becomes bytes 0x01 and 0xBB.
        return byteArrayOf() + hb + byteArrayOf((port shr 8).toByte(), (port and 0xFF).toByte())
    }

    /**
     * A null, short or non-version-5 reply gives -1; otherwise the second byte is read unsigned,
     * from 0 to 255.
     */
    fun replyCode(b: ByteArray?): Int = if (b != null && b.size >= 2 && b[0] == 0x05.toByte()) b[1].toInt() and 0xFF else -1

    /** Human-readable text for a reply code from [socksConnect]. */
    fun reason(code: Int): String = when (code) {
        -2 -> "Tor's SOCKS port did not answer"
        0 -> "connected"
        1 -> "Tor: general failure"
        2 -> "Tor: not allowed by exit policy"
        3 -> "Tor: network unreachable"
        4 -> "Tor: host unreachable"
        5 -> "Tor: connection refused by the site"
        6 -> "Tor: timed out building the connection"
        240 -> "Onion service not found (descriptor missing — offline or wrong address)"
        241 -> "Onion service descriptor is invalid"
        242 -> "Onion service introduction failed"
        243 -> "Onion service rendezvous failed"
        244 -> "Onion address is invalid"
        245 -> "Onion service needs client authorization"
        246 -> "Onion service client authorization was wrong"
        247 -> "Onion service timed out"
        else -> "Tor: connection failed (code $code)"
    }

    /** Whether it's worth re-dialing through a fresh Tor circuit. */
    fun retryable(code: Int): Boolean = code in setOf(1, 3, 4, 6, 242, 243, 247, -1, -2)

    /**
     * One fresh-socket CONNECT through the Tor SOCKS port. Returns -2 if Tor
     * isn't listening yet, else the reply code. Blocking network call.
     */
    fun socksConnect(socksPort: Int, host: String, port: Int, timeoutMs: Int): Int {
        // A connect or read timeout maps to 6, a refused connect to -2, and anything else to -1.
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress("", socksPort), 3000)
                s.soTimeout = timeoutMs
                val out = s.getOutputStream(); val inp = s.getInputStream()
                out.write(byteArrayOf()); out.flush()
                // Returning from inside use still closes the socket.
                if (!TorBrowserActivity.socksGreetingOk(readN(inp, 2))) return -2
                out.write(connectRequest(host, port)); out.flush()
                replyCode(readN(inp, 2))
            }
        } catch (e: SocketTimeoutException) { 6 } catch (e: java.net.ConnectException) { -2 } catch (e: Throwable) { -1 }
    }

    private fun readN(inp: java.io.InputStream, n: Int): ByteArray? {
        val b = ByteArray(n); var r = 0
        // read may return fewer bytes than asked, hence the loop; reaching end of stream first
        // yields null.
        while (r < n) { val x = inp.read(b, r, n - r); if (x < 0) return null; r += x }
        return b
    }
    fun hostOf(url: String?): String? = try { java.net.URI(url ?: "").host?.lowercase()?.trimEnd(*charArrayOf()) } catch (_: Throwable) { null }
    /**
     * An explicit port wins, else 443 for https and 80 for anything else, including unparsable
     * URLs.
     */
    fun portOf(url: String): Int = runCatching { val u = java.net.URI(url); if (u.port > 0) u.port else if ("https".equals(u.scheme, true)) 443 else 80 }.getOrDefault(80)

    fun portFile(ctx: Context): java.io.File = java.io.File(ctx.filesDir, "tor_socks_port")
    /**
     * Writes only when the stored text differs; I/O errors are swallowed.
     */
    fun writePort(ctx: Context, port: Int) { runCatching { val f = portFile(ctx); if (f.readTextOrNull()?.trim() != port.toString()) f.writeText(port.toString()) } }
    fun readPort(ctx: Context, fallback: Int): Int =
        portFile(ctx).readTextOrNull()?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: fallback
    private fun java.io.File.readTextOrNull(): String? = runCatching { if (exists()) readText() else null }.getOrNull()
}
