package com.norletia.pro.browser

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tiny crash logger — records caught errors to an in-app log file so a silent defect is
 * diagnosable without a crash.
 */
object CrashLog {
    private const val MAX_BYTES = 64 * 1024

    @Synchronized
    fun record(ctx: Context?, where: String, t: Throwable) {
        if (ctx == null) return
        // Any I/O failure is swallowed so that logging an error never throws from an error path.
        runCatching {
            val f = File(ctx.filesDir, "norletia_errors.log")
            // Size is checked before appending, so the file can pass 64 KiB by one entry. takeLast
            // keeps the last 32K characters, not bytes.
            if (f.exists() && f.length() > MAX_BYTES) f.writeText(f.readText().takeLast(MAX_BYTES / 2)) // rotate
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            // Only the top 12 frames are written, and causes are not.
            f.appendText("[${ts}] ${where}: ${t.javaClass.name}: ${t.message}\n" +
                t.stackTrace.take(12).joinToString("\n") { "    at $it" } + "\n")
        }
    }

    fun read(ctx: Context): String = runCatching { File(ctx.filesDir, "norletia_errors.log").let { if (it.exists()) it.readText() else "" } }.getOrDefault("")
}
