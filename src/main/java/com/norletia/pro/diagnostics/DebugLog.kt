package com.norletia.pro.diagnostics

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.norletia.pro.media.PipDiag
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "Send debug log" — the in-memory picture-in-picture trace, the persistent error log and this app's
 * logcat, assembled into one text and handed to the share sheet.
 */
object DebugLog {

    /** Tap count that arms the debug log. */
    const val TAPS = 5

    /** Rolling window: a tap farther apart than this starts a fresh run. */
    private const val WINDOW_MS = 4_000L

    /** The next tap count after another tap; a tap after a longer pause starts again at 1. */
    fun nextTaps(prev: Int, lastAt: Long, now: Long): Int =
        if (now - lastAt > WINDOW_MS) 1 else prev + 1

    /** This process's logcat, newest-last. [pid] pins it to our own lines. */
    private fun ownLogcat(pid: Int): String = try {
        // Only the last 600 buffered lines are dumped, limited to this pid.
        val p = ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "600", "--pid=$pid")
            .redirectErrorStream(true).start()
        // drain on a worker and wait at most 3 s for it
        var out = StringBuilder()
        // The worker drains the pipe so logcat cannot stall on a full buffer. Each captured line
        // is kept only while under 120_000 characters, so the captured text stays near that size.
        val reader = Thread {
            runCatching {
                p.inputStream.bufferedReader().useLines { seq ->
                    seq.forEach { synchronized(out) { if (out.length < 120_000) out.append(it).append('\n') } }
                }
            }
        }.apply { start() }
        // Waits at most 3 s; whatever was read by then is returned.
        reader.join(3000)
        // Stops logcat if it is still running after the timeout.
        runCatching { p.destroy() }
        synchronized(out) { out.toString() }
    } catch (_: Throwable) { "" }

    /** Formats a trace line in logcat's `-v threadtime` shape, with [pid] in both id columns. */
    fun logcatStyle(date: String, pid: Int, line: String, tag: String = "NorletiaPip"): String {
        // "12:00:01.234  entered pip" splits into time "12:00:01.234" and message "entered pip".
        // Without a double space the time is the placeholder and the whole line becomes the
        // message.
        val time = line.substringBefore("  ", "").ifBlank { "--:--:--.---" }
        val msg = line.substringAfter("  ")
        return "$date $time  $pid  $pid I $tag: $msg"
    }

    /** All sections in one text, cut to at most [MAX_CHARS] characters. */
    fun assemble(header: String, events: List<String>, errors: String, logcat: String): String =
        buildString {
            // A cut keeps the start, so the header and events survive and logcat is trimmed first.
            append(header).append("\n\n")
            append("--- app events (last ").append(events.size).append(") ---\n")
            events.forEach { append(it).append('\n') }
            append("\n--- recorded errors ---\n")
            // Keeps the last 20_000 characters, the newest end of the log.
            append(errors.ifBlank { "none" }.takeLast(20_000))
            append("\n\n--- logcat (this app only) ---\n")
            append(logcat.ifBlank { "unavailable" })
        }.let { if (it.length <= MAX_CHARS) it else it.substring(0, MAX_CHARS) + "\n… (cut)" }

    const val MAX_CHARS = 180_000

    fun share(ctx: Context) {
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        // Logcat waiting and file reading block, so they run on a daemon thread, and only the
        // share sheet is posted to the main thread.
        Thread({
            val text = runCatching {
                val pid = Process.myPid()
                val date = SimpleDateFormat("MM-dd", Locale.US).format(Date())
                val header = buildString {
                    append("NxT PrO 1.0 (34)").append(" · ")
                    append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" · ")
                    append("Android ").append(Build.VERSION.RELEASE)
                        .append(" (API ").append(Build.VERSION.SDK_INT).append(')')
                    append(" · ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date()))
                }
                val events = PipDiag.lines().map { logcatStyle(date, pid, it) }
                val errors = runCatching {
                    val f = File(app.filesDir, "norletia_errors.log")
                    if (f.isFile) f.readText() else ""
                }.getOrDefault("")
                assemble(header, events, errors, ownLogcat(pid))
            }.getOrElse { "debug log failed: ${it.javaClass.simpleName}" }
            main.post { runCatching {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "NxT PrO debug log")
                    .putExtra(Intent.EXTRA_TEXT, text)
                val intent = Intent.createChooser(send, "Share debug log")
                if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            } }
        }, "debug-log").apply { isDaemon = true; start() }
    }
}
