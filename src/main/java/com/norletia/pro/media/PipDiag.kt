package com.norletia.pro.media

import android.content.Context
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

/**
 * Lightweight floating-video diagnostic trace for the PiP overlay. Keeps an in-memory
 * ring of the last [MAX] lines and persists it to `filesDir/pip-diag.txt`.
 * File writes run off the caller's thread and are best-effort.
 */
object PipDiag {
    const val MAX = 400

    // Single background thread for file writes so log calls never block on IO.
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "pip-diag").apply { isDaemon = true }
    }
    @Volatile private var file: File? = null
    private val lines = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** Resolve the diag file once. Safe to call repeatedly. */
    fun init(ctx: Context) {
        if (file == null) file = File(ctx.applicationContext.filesDir, "pip-diag.txt")
    }

    /** Credential-free origin label. A video URL can embed path tokens, so log ONLY the host. */
    fun safe(url: String?): String = try {
        // A URL with no host, including null or empty, yields an empty label; an unparsable one
        // yields "?".
        URI(url.orEmpty()).host.orEmpty()
    } catch (_: Throwable) {
        "?"
    }

    fun log(msg: String) {
        val line = "${synchronized(fmt) { fmt.format(Date()) }}  ${msg.take(300)}"
        val snapshot: List<String>
        // The snapshot is taken under the lock, so the background write gets a consistent copy
        // while other threads keep appending.
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX) lines.removeFirst()
            snapshot = lines.toList()
        }
        // Before init there is no file; lines still go to the in-memory ring.
        val target = file ?: return
        // execute can throw if the task is rejected; any failure is dropped since writes are
        // best-effort.
        try {
            io.execute {
                try {
                    // Overwrite the file with the whole current snapshot.
                    target.writeText(snapshot.joinToString("\n"))
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    /** Snapshot of the current lines; safe to call from any thread. */
    fun lines(): List<String> = synchronized(lines) { lines.toList() }

    /**
     * The placeholder shows only when the ring is empty.
     */
    fun text(): String = synchronized(lines) { lines.joinToString("\n") }.ifBlank { "No floating-video events yet." }
}
