package com.norletia.pro.downloads

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Multi-connection segmented downloader.
 *
 * The file is split into N byte ranges that are fetched concurrently over independent
 * connections. Segments are **dynamic**: any worker that finishes steals the upper half of the
 * largest remaining range from a busy worker ("work stealing").
 *
 * Callers supply an [Opener] (a factory for `Range:` GET connections) and the part [File] to
 * write into.
 *
 * Range semantics are **inclusive** on both ends, matching HTTP: `Range: bytes=0-0` is one byte.
 */
object ParallelTransfer {

    /** Result of [probe]. */
    data class Probe(
        val total: Long,            // content length in bytes, or -1 when unknown
        val ranges: Boolean,        // a 206 reported a known total size
        val contentType: String,
        val validator: String = ""  // ETag (or Last-Modified) — used to detect a changed file on resume
    )

    /** Factory for range GET connections. */
    fun interface Opener {
        /** Open a GET with `Range: bytes=from-toInclusive`. */
        @Throws(IOException::class)
        fun open(from: Long, toInclusive: Long): HttpURLConnection
    }

    /** One segment: bytes [start..end] inclusive; [pos] is the next byte this segment still needs. */
    class Chunk(val start: Long, @Volatile var end: Long, @Volatile var pos: Long) {
        @Volatile var busy = false
        /**
         * Clamped at zero so a finished chunk (pos = end + 1) reports 0. For example, start 0, end
         * 99, pos 100 gives 0.
         */
        val remaining get() = (end + 1 - pos).coerceAtLeast(0)
        override fun toString() = "$start $end $pos"
    }

    /** Parse the total size out of a 206 `Content-Range: bytes 0-0/123456` header. */
    fun totalFromContentRange(v: String?): Long? =
        DirectTransfer.totalFromContentRange(v)

    /** Segment count for a file of [total] bytes. Unknown/small files go single-stream. */
    fun connectionsFor(total: Long, max: Int = 6): Int = when {
        total <= 0 -> 1
        total < 4L * 1024 * 1024 -> 1          // < 4 MB
        total < 32L * 1024 * 1024 -> minOf(max, 3)
        else -> max
    }

    /** Split [total] bytes into up to [n] contiguous inclusive ranges covering [0, total-1] exactly. */
    fun plan(total: Long, n: Int): List<Chunk> {
        if (total <= 0) return emptyList()
        val count = n.coerceIn(1, 32).toLong()
        // Ceiling division, so the chunks always cover every byte. For example, total 10 with 3
        // connections gives step 4 and ranges 0-3, 4-7, 8-9. A small total can yield fewer chunks
        // than requested: 5 bytes over 4 gives 0-1, 2-3, 4-4.
        val step = (total + count - 1) / count
        val out = ArrayList<Chunk>()
        var s = 0L
        while (s < total) {
            val e = minOf(total - 1, s + step - 1)
            out += Chunk(s, e, s)
            s = e + 1
        }
        return out
    }

    /** Work stealing: donate the upper half of the busy chunk with most work to a new idle chunk. */
    fun steal(chunks: MutableList<Chunk>, minSplit: Long = 2L * 1024 * 1024): Chunk? = synchronized(chunks) {
        // Locks the list first, then the victim. Workers lock only the chunk while writing, so
        // this order never inverts.
        val victim = chunks.filter { it.busy }.maxByOrNull { it.remaining } ?: return@synchronized null
        synchronized(victim) {
            val left = victim.remaining
            // Requires twice minSplit so each half keeps at least minSplit bytes.
            if (left < minSplit * 2) return@synchronized null
            // The victim keeps the lower half because its open connection is already streaming
            // upward from pos. Its surplus bytes past the new end are discarded at the write step.
            // For example, pos 0 with 5 MB left splits at 2.5 MB.
            val mid = victim.pos + left / 2                              // victim keeps the first half
            val donated = Chunk(mid, victim.end, mid)
            victim.end = mid - 1
            chunks += donated
            donated
        }
    }

    /** Serialise chunk progress into the sidecar-file text. */
    fun encode(chunks: List<Chunk>): String = synchronized(chunks) {
        chunks.joinToString("\n") { "${it.start} ${it.end} ${it.pos}" }
    }

    /** Reload a sidecar; the last chunk must end at [total] - 1 and every position must be in range. */
    fun decode(s: String, total: Long): MutableList<Chunk>? = runCatching {
        // Lines starting with "#" are skipped, which drops the "#v" validator line.
        val list = s.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { l ->
            val p = l.trim().split(' ').map { it.toLong() }
            Chunk(p[0], p[1], p[2])
        }
        // pos may equal end + 1, which marks a finished chunk.
        if (list.isEmpty() || list.maxOf { it.end } != total - 1) null
        else if (list.any { it.pos < it.start || it.pos > it.end + 1 }) null
        else list.toMutableList()
    }.getOrNull()

    /** Probe the seed URL with one tiny `Range: bytes=0-0` GET. */
    @Throws(IOException::class)
    fun probe(opener: Opener): Probe {
        val c = opener.open(0, 0)
        return try {
            val code = c.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            val ct = (c.contentType ?: "").lowercase()
            // Only a 206 proves Range support. A 200 to a 0-0 request means the whole file was
            // offered, so Content-Length is its size.
            if (code == 206) {
                val total = totalFromContentRange(c.getHeaderField("Content-Range")) ?: -1L
                val validator = (c.getHeaderField("ETag") ?: c.getHeaderField("Last-Modified") ?: "").trim()
                Probe(total = total, ranges = total > 0, contentType = ct, validator = validator)
            } else {
                Probe(total = c.getHeaderField("Content-Length")?.toLongOrNull() ?: -1, ranges = false, contentType = ct)
            }
        } finally {
            // Close failures are swallowed so they never replace the probe's result or its
            // exception.
            try { c.inputStream.close() } catch (_: Throwable) {}
            c.disconnect()
        }
    }

    data class Result(
        val bytes: Long,
        val total: Long,
        val complete: Boolean,
        val rangeUnsupported: Boolean = false,   // a worker got a 200 to a Range request
        val connections: Int = 0
    )

    /**
     * Download all of [total] bytes into [part] over up to [maxConnections] connections.
     *
     * - Resume: if the sidecar next to [part] matches [total], its per-chunk positions are reused
     *   and only missing bytes are fetched.
     * - Per-chunk retry: a failed chunk retries its remaining range [retriesPerChunk] times with
     *   backoff before the whole transfer fails.
     * - Returns a non-complete result (instead of throwing) when a worker discovers the server
     *   ignores Range requests.
     */
    fun run(
        part: File,
        total: Long,
        opener: Opener,
        maxConnections: Int = 6,
        isActive: () -> Boolean = { true },
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
        retriesPerChunk: Int = 8,
        emitEveryMs: Long = 300,
        minSplit: Long = 2L * 1024 * 1024,
        validator: String = ""     // ETag/Last-Modified from the probe — lets resume detect a changed file
    ): Result {
        require(total > 0)
        val side = File(part.path + ".ranges")
        val resumeRaw = if (side.exists()) runCatching { side.readText() }.getOrDefault("") else ""
        // A previous sidecar is only trusted when the size matches and the stored validator
        // (ETag/Last-Modified) is absent or equal to the current one.
        val storedValidator = resumeRaw.lineSequence().firstOrNull { it.startsWith("#v ") }
            ?.removePrefix("#v ") ?: ""
        // A missing validator on either side counts as a match.
        val etagMatches = validator.isEmpty() || storedValidator.isEmpty() || storedValidator == validator
        // The part length must equal total, which the pre-size step guarantees for a file from an
        // earlier run.
        val chunks = if (etagMatches && part.exists() && part.length() == total && side.exists())
            decode(resumeRaw, total) else null
        val list = chunks ?: run {
            // A stale or mismatched part file is discarded so a fresh plan starts from an empty
            // file.
            part.delete()
            plan(total, connectionsFor(total, maxConnections)).toMutableList()
        }
        // Pre-sizing lets workers write at any offset. It also makes part.length() equal total for
        // a later resume check.
        RandomAccessFile(part, "rw").use { it.setLength(total) }   // pre-size the part file

        val error = AtomicReference<Throwable?>(null)
        val rangeUnsupported = AtomicBoolean(false)
        // The thread count ignores how many chunks a resumed sidecar holds. Spare workers steal
        // work or exit.
        val nThreads = connectionsFor(total, maxConnections.coerceAtLeast(1))

        fun nextChunk(): Chunk? = synchronized(list) {
            list.firstOrNull { !it.busy && it.remaining > 0 }?.also { it.busy = true }
                ?: steal(list, minSplit)?.also { s -> s.busy = true }
        }

        fun downloaded(): Long = synchronized(list) { total - list.sumOf { it.remaining } }

        RandomAccessFile(part, "rw").use { raf ->
            val channel = raf.channel
            val active = isActive
            val workers = List(nThreads) { wi ->
                Thread({
                    try {
                        while (active() && error.get() == null && !rangeUnsupported.get()) {
                            val chunk = nextChunk() ?: break
                            var attempts = 0
                            while (chunk.remaining > 0 && active() && error.get() == null && !rangeUnsupported.get()) {
                                var conn: HttpURLConnection? = null
                                try {
                                    conn = opener.open(chunk.pos, chunk.end)
                                    val code = conn.responseCode
                                    // A 200 carries the file from byte 0, so writing it at
                                    // chunk.pos would corrupt the file. Every worker stops.
                                    if (code == 200) { rangeUnsupported.set(true); break }
                                    if (code == 416) throw IOException("HTTP 416")
                                    if (code !in 200..299) throw IOException("HTTP $code")
                                    val ct = (conn.contentType ?: "").lowercase()
                                    if (ct.startsWith("text/html")) throw IOException("Server returned a web page, not a file")
                                    val buf = ByteArray(128 * 1024)
                                    conn.inputStream.use { input ->
                                        while (active()) {
                                            val n = input.read(buf)
                                            if (n < 0) break
                                            // write at this chunk's own offset so stolen sub-ranges stay exact
                                            val done = synchronized(chunk) {
                                                // Clips the read to the chunk's current end, which a
                                                // steal may have lowered mid-stream.
                                                val take = minOf(n.toLong(), chunk.end + 1 - chunk.pos).toInt()
                                                if (take > 0) {
                                                    val bb = ByteBuffer.wrap(buf, 0, take)
                                                    var off = chunk.pos
                                                    // A positional write may be partial, hence the loop.
                                                    // It leaves the channel position untouched, so all
                                                    // workers can share one channel.
                                                    while (bb.hasRemaining()) off += channel.write(bb, off)
                                                    chunk.pos += take
                                                }
                                                chunk.pos > chunk.end
                                            }
                                            if (done) break
                                            // attempts resets only after bytes were read from the
                                            // current connection.
                                            attempts = 0   // real progress resets this chunk's retry budget
                                        }
                                    }
                                } catch (t: Throwable) {
                                    // Only the first error is kept. Setting it also stops all
                                    // other workers.
                                    if (++attempts > retriesPerChunk) { error.compareAndSet(null, t); break }
                                    // Linear backoff capped at 8 s. For example, attempt 3 waits
                                    // 1200 ms, and attempt 20 and later wait 8000 ms.
                                    try { Thread.sleep(minOf(8000L, attempts * 400L)) } catch (_: InterruptedException) { break }
                                } finally {
                                    try { conn?.disconnect() } catch (_: Throwable) {}
                                }
                            }
                            // Clearing busy lets another worker resume or steal whatever this
                            // chunk still lacks.
                            synchronized(list) { chunk.busy = false }
                        }
                    } catch (t: Throwable) { error.compareAndSet(null, t) }
                }, "norletia-dl-$wi").apply { isDaemon = true; start() }
            }

            var lastFlush = 0L
            while (workers.any { it.isAlive }) {
                // The timed join acts as a tick, so progress is reported about every emitEveryMs.
                workers.firstOrNull { it.isAlive }?.join(emitEveryMs)
                val d = downloaded(); onProgress(d, total)
                val now = System.currentTimeMillis()
                // The sidecar is rewritten at most about every 1.5 s.
                if (now - lastFlush > 1500) {        // persist progress for resume
                    try { side.writeText((if (validator.isNotEmpty()) "#v $validator\n" else "") + encode(list)) } catch (_: Throwable) {}
                    lastFlush = now
                }
            }
            // force written bytes to disk
            try { channel.force(false) } catch (_: Throwable) {}
        }
        val final = downloaded()
        onProgress(final, total)

        if (rangeUnsupported.get()) {
            // Range positions are useless without Range support, so resume data is dropped.
            side.delete()
            return Result(final, total, complete = false, rangeUnsupported = true)
        }
        // keep the sidecar so an unfinished transfer can continue later
        try { side.writeText((if (validator.isNotEmpty()) "#v $validator\n" else "") + encode(list)) } catch (_: Throwable) {}
        // Cancellation returns an incomplete result instead of throwing, and the sidecar stays for
        // resume.
        if (!isActive()) {
            return Result(final, total, complete = false, connections = nThreads)
        }
        error.get()?.let {
            // An error is thrown only if bytes are still missing. A non-IO error is wrapped as an
            // IOException.
            if (final < total) throw (it as? IOException) ?: IOException(it.message ?: it.javaClass.simpleName, it)
        }
        if (final < total) throw IOException("Connection closed early ($final of $total bytes) — tap Retry to resume")
        side.delete()       // complete: sidecar no longer needed
        return Result(final, total, complete = true, connections = nThreads)
    }
}
