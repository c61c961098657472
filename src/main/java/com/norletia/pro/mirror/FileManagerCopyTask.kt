/*
 * Copies a file or folder tree without overwriting, then reports the source name and the measured
 * throughput in MB/s.
 */
package com.norletia.pro.mirror

import android.os.SystemClock
import java.io.File

internal class FileManagerCopyTask(
    private val source: File,
    private val target: File,
) : () -> String {
    override fun invoke(): String {
        val t0 = SystemClock.elapsedRealtime()
        source.copyRecursively(target, false)
        // Floored at 1 ms so the rate never divides by zero; for example, 10485760 bytes in 500 ms
        // gives 20.0 MB/s.
        val ms = (SystemClock.elapsedRealtime() - t0).coerceAtLeast(1)
        val name = source.name
        val bytes = source.walk().fold(0L) { a, f -> a + f.length() }
        return "✅ Copied " + name + " · " + "%.1f".format((bytes / 1024.0 / ms * 1000 / 1024).toDouble()) + " MB/s"
    }
}
