/*
 * Downloads an HTTP body into a partial file, resuming from whatever length the file already has.
 * run asks the caller's Opener for a connection at the current byte offset and classifies the
 * response: it retries, finishes, or throws with a hint from explain. It then streams the body to
 * disk and loops again to resume if the stream ended short. One retry counter covers every failure
 * kind within a call, and backoffMs spaces the waits. The grand total comes from Content-Range or
 * Content-Length and decides whether a stream that ended counts as complete.
 */
package com.norletia.pro.downloads

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection

object DirectTransfer {

    /**
     * Outcome of run: bytes is the offset reached, total is -1 while unknown, and tailRetries
     * counts the retries used.
     */
    data class Result(
        val bytes: Long,
        val total: Long,
        val complete: Boolean,
        val tailRetries: Int,
    )

    /** Opens a (possibly-resumed) connection. [from] is the resume offset; 0 = fresh. */
    fun interface Opener { @Throws(IOException::class) fun open(from: Long): HttpURLConnection }

    /**
     * Statuses retried with backoff while retries remain; 416 and other codes are handled
     * separately in run.
     */
    val TRANSIENT = setOf(408, 425, 429, 500, 502, 503, 504)
    /**
     * Doubles from 400 ms and is capped at 6000: n=1→400, 2→800, 3→1600, 4→3200, 5→6400 capped to
     * 6000; n≤1 gives 400.
     */
    fun backoffMs(n: Int): Long = (400L shl (n - 1).coerceIn(0, 4)).coerceAtMost(6_000L)

    /** Turn a raw error (`HTTP nnn`, UnknownHost, socket…) into a plain fix hint. */
    fun explain(raw: String): String {
        // Matching is case-insensitive, so "HTTP 503" and "http 503" match the same branch; the
        // first matching branch wins.
        val s = raw.lowercase()
        val hint = when {
            "http 401" in s || "http 403" in s -> "The site refused the download (link expired or needs login) — open the page again and retry"
            "http 404" in s || "http 410" in s -> "The file is gone from the server (404) — the link is dead"
            "http 416" in s -> "The server can't resume this file — delete and download again"
            "http 429" in s -> "The server is rate-limiting — wait a minute, then Retry"
            // Any three-digit 5xx status matches here, e.g. "HTTP 503" becomes "The server is
            // having trouble (5xx) — Retry later (HTTP 503)".
            Regex("http 5\\d\\d").containsMatchIn(s) -> "The server is having trouble (5xx) — Retry later"
            "unknownhost" in s || "unable to resolve" in s -> "No internet / DNS failed — check the connection, then Retry"
            "timeout" in s || "timed out" in s -> "The connection timed out — Retry (it resumes where it stopped)"
            "enospc" in s || "no space" in s -> "Phone storage is full — free space, then Retry"
            "reset" in s || "closed" in s || "unexpected end" in s -> "The connection dropped — Retry resumes where it stopped"
            "ssl" in s || "certificate" in s -> "Secure connection failed (certificate) — the site's HTTPS is broken"
            else -> null
        }
        // Leaves unknown errors unchanged and does not wrap a message that already begins with its
        // own hint.
        return if (hint == null || raw.startsWith(hint)) raw else "$hint ($raw)"
    }

    /** Parse the grand total from `Content-Range: bytes 100-999999/2000000` → 2000000. */
    fun totalFromContentRange(v: String?): Long? =
        v?.substringAfterLast('/', "")?.trim()?.toLongOrNull()?.takeIf { it > 0 }

    /**
     * Stream the body into [part], resuming from the file's current length,
     * with bounded tail retries.
     */
    fun run(
        part: File,
        opener: Opener,
        isActive: () -> Boolean = { true },
        onProgress: (bytes: Long, total: Long) -> Unit = { _, _ -> },
        tailRetries: Int = 4,
        tolerance: Long = 0,
        emitEveryMs: Long = 300,
        // Backoff sleep; the default blocks the current thread.
        sleep: (Long) -> Unit = { ms -> try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() } },
    ): Result {
        // The existing file length is the resume offset, so a leftover part file is continued
        // rather than restarted.
        var byteCount = if (part.exists()) part.length() else 0L
        // -1 means the total is unknown; it is set from response headers on each pass.
        var total = -1L
        // Shared by connect failures, transient statuses and short streams, and never reset during
        // a call.
        var retries = 0

        while (true) {
            val conn = opener.open(byteCount)
            val code = try {
                // Reading the status can throw on DNS, socket or TLS errors; these take the same
                // bounded retry path as transient statuses.
                conn.responseCode
            } catch (e: IOException) {
                conn.disconnect()
                if (retries < tailRetries && isActive()) {
                    retries += 1
                    sleep(backoffMs(retries))
                    continue
                }
                throw IOException(explain(e.message ?: e.javaClass.simpleName), e)
            }

            if (code in TRANSIENT && retries < tailRetries && isActive()) {
                conn.disconnect()
                retries += 1
                sleep(backoffMs(retries))
                continue
            }
            // A 416 at a non-zero offset means the range starts past the end, so the bytes on disk
            // are treated as the whole file.
            if (code == 416 && byteCount > 0) { // already have it all
                conn.disconnect()
                if (total <= 0) total = byteCount
                return Result(byteCount, total, complete = true, tailRetries = retries)
            }
            if (code !in 200..299) {
                conn.disconnect()
                throw IOException(explain("HTTP $code"))
            }

            val ctype = (conn.contentType ?: "").lowercase()
            if (ctype.startsWith("text/html")) {
                conn.disconnect()
                throw IOException("Server returned a web page, not a file")
            }
            // A full 200 body replaces the partial data, so writing restarts at offset 0.
            if (code == 200 && byteCount > 0) byteCount = 0 // server ignored Range

            val clen = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L

            // Prefer the grand total from Content-Range; otherwise derive it from
            // Content-Length plus what is already on disk.
            val rangeTotal = if (code == 206) totalFromContentRange(conn.getHeaderField("Content-Range")) else null
            if (rangeTotal != null) {
                total = rangeTotal
            } else if (clen > 0 && (total <= 0 || code == 200)) {
                total = clen + byteCount
            }
            onProgress(byteCount, total)

            // Stream body to the partial file; a mid-body drop records
            // ioError and falls through to the tail-retry loop.
            var ioError: IOException? = null
            // setLength truncates everything past the offset, so a restart from 0 leaves no stale
            // tail beyond the new data.
            RandomAccessFile(part, "rw").use { raf ->
                raf.setLength(byteCount)
                raf.seek(byteCount)
                try {
                    conn.inputStream.use { input ->
                        val buf = ByteArray(256 * 1024)
                        var read: Int
                        var lastEmit = System.nanoTime()
                        while (isActive()) {
                            read = input.read(buf)
                            if (read < 0) break
                            raf.write(buf, 0, read)
                            byteCount += read
                            val now = System.nanoTime()
                            // emitEveryMs is converted to nanoseconds: 300 ms allows at most one
                            // progress update per 300,000,000 ns between chunks.
                            if (now - lastEmit > emitEveryMs * 1_000_000) {
                                onProgress(byteCount, total)
                                lastEmit = now
                            }
                        }
                    }
                } catch (e: IOException) {
                    ioError = e
                }
            }
            conn.disconnect()
            onProgress(byteCount, total)

            // Cancellation returns the partial result without retrying, and the file keeps its
            // bytes for a later resume.
            if (!isActive()) return Result(byteCount, total, complete = false, tailRetries = retries)

            if (total <= 0) {
                // Unknown total: stream to clean EOF is assumed complete.
                if (ioError != null) {
                    if (retries < tailRetries) {
                        retries += 1
                        sleep(backoffMs(retries))
                        continue
                    }
                    throw ioError
                }
                return Result(byteCount, total, complete = true, tailRetries = retries)
            }
            // Reaching or passing the known total counts as complete, even if the stream itself
            // ended with an error.
            if (byteCount >= total) return Result(byteCount, total, complete = true, tailRetries = retries)

            // Known total, stream ended short (clean EOF or ioError): resume.
            if (retries >= tailRetries) {
                // Once retries run out, a shortfall within tolerance still counts as complete; the
                // extra retry added to the count marks that case.
                if (total - byteCount <= tolerance) {
                    return Result(byteCount, total, complete = true, tailRetries = retries + 1)
                }
                throw IOException("Connection closed early ($byteCount of $total bytes) — tap Retry to resume")
            }
            retries += 1
            // A clean but short EOF resumes at once, and only a mid-body IOException waits for
            // backoff.
            if (ioError != null) sleep(backoffMs(retries))
        }
    }
}
