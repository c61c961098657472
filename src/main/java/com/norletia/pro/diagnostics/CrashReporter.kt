package com.norletia.pro.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.norletia.pro.browser.CrashLog
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Local crash capture. Writes plain-text reports to filesDir/crash/, exposes the newest one that
 * deserves a banner through [pending], and can share the report via the system share sheet.
 *
 * Covers: uncaught Kotlin/Java exceptions, process exits reported by Android on the next launch
 * (ANR, native crash, low-memory kill on API 30+), WebView renderer deaths, and main-thread
 * freezes seen by an in-app watchdog.
 */
object CrashReporter {

    private const val PREFS = "norletia_crash"
    private const val MAX_REPORTS = 8

    private val _pending = MutableStateFlow<File?>(null)
    val pending: StateFlow<File?> = _pending.asStateFlow()

    fun dir(ctx: Context): File = File(ctx.filesDir, "crash").apply { mkdirs() }

    /** Install the global uncaught-exception handler. */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        SafeEntry.appContext = app
        // This start's verdict; the early-death streak clears once the session lives STABLE_MS.
        StartupGuard.arm(app)
        Handler(Looper.getMainLooper()).postDelayed({ StartupGuard.markStable(app) }, StartupGuard.STABLE_MS)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Record to CrashLog first; a failure there must not stop the rest of the handler.
            runCatching { CrashLog.record(app, "thread:${thread.name}", throwable) }
            val isMain = thread === Looper.getMainLooper().thread
            // Background (non-main) throwables that are not Errors are treated as recoverable:
            // record them quietly as a "BG" report and do not pass them on to the previous
            // handler, so the process keeps running.
            if (!isFatal(isMain, throwable)) {
                val now = System.currentTimeMillis()
                // Rate-limit so one broken component can't flood storage; guard against any
                // throw creating a crash loop in the handler itself.
                if (now - lastBgReport > 30_000L) {
                    runCatching {
                        // The stamp is set before writing, so a failed write still uses up the 30
                        // s slot.
                        lastBgReport = now
                        write(app, "BG", "Background task failed on thread '${thread.name}' " +
                            "(app kept running)", stackOf(throwable))
                    }
                }
                // The previous handler is not called, so only this thread ends and the process
                // survives.
                return@setDefaultUncaughtExceptionHandler
            }
            runCatching {
                write(app, "CRASH", "Uncaught exception on thread '${thread.name}'", stackOf(throwable))
            }
            // Count the crash toward the next process's StartupGuard — only for fatal crashes.
            // Recoverable background crashes return above and never reach here.
            runCatching { StartupGuard.markCrashed(app) }
            // With no previous handler the process is killed directly, using exit code 10 as the
            // fallback.
            previous?.uncaughtException(thread, throwable) ?: run {
                Process.killProcess(Process.myPid())
                System.exit(10)
            }
        }
    }

    /**
     * Fatal vs recoverable crash severity. A throwable that reached the main thread, or any
     * [Error] (OutOfMemory, WebView/Chromium internals, …) means the process may be in an
     * unknown state and is treated as fatal. Anything else escaping a background worker thread
     * is logged and the app keeps running. False-fatal is the safe direction.
     */
    fun isFatal(isMainThread: Boolean, e: Throwable): Boolean = isMainThread || e is Error

    /** Min-interval stamp for background-crash reports. At most one report per 30 s goes to disk. */
    @Volatile private var lastBgReport = 0L

    /** Called on startup: pull history-of-exits (ANR/native death) from ApplicationExitInfo and
     * surface the newest un-dismissed report, if any remain, for [pending]. */
    fun collectOnLaunch(ctx: Context) {
        runCatching {
            // Exit history is written before the directory is scanned, so an ANR or native crash
            // from the previous run can become this launch's pending banner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) collectExitInfo(ctx)
        }
        runCatching {
            val dismissed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("dismissed", "") ?: ""
            val newest = dir(ctx).listFiles { f ->
                f.name.endsWith(".txt") && showsBanner(f.name, f)
            }?.maxByOrNull { it.lastModified() }
            // Only the single dismissed file name is remembered. Any newer banner-worthy report
            // has a different name and shows again.
            _pending.value = newest?.takeIf { it.name != dismissed }
            // Keep only the newest reports.
            dir(ctx).listFiles()?.sortedByDescending { it.lastModified() }
                ?.drop(MAX_REPORTS)?.forEach { it.delete() }
        }
    }

    /**
     * Apply the banner policy to a file. For renderer reports the first lines of the file are
     * read to look for the CRASHED marker; an unreadable file counts as having no marker.
     */
    private fun showsBanner(name: String, f: File): Boolean =
        showsBanner(name, if (!name.startsWith("renderer")) null
            else runCatching { f.useLines { it.take(8).joinToString("\n") } }.getOrNull())

    /**
     * Which reports deserve the restart banner. Low-memory kills and background reports never
     * do. A renderer report shows only when its head carries the CRASHED marker. Everything
     * else shows.
     */
    fun showsBanner(name: String, headline: String?): Boolean {
        if (name.startsWith("low_memory")) return false
        if (name.startsWith("bg-")) return false  // background failure — captured, never loud
        if (name.startsWith("renderer") && (headline == null || !headline.contains("CRASHED"))) return false
        return true
    }

    fun dismiss(ctx: Context) {
        val f = _pending.value ?: return
        runCatching {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("dismissed", f.name).apply()
        }
        _pending.value = null
    }

    /** Hand the report to the system share sheet (user's channel). */
    fun share(ctx: Context) {
        val f = _pending.value ?: return
        runCatching {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "NxT PrO 1.0 crash report")
                putExtra(Intent.EXTRA_TEXT, shareText(f.readText()))
            }
            ctx.startActivity(Intent.createChooser(intent, "Share crash report")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // The report is dismissed even if the share sheet failed to open.
        dismiss(ctx)
    }

    // ── exit info (covers native crashes + ANR on API 30+) ───────────────────

    private fun collectExitInfo(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seenUpTo = prefs.getLong("exitSeen", 0L)
        var newest = seenUpTo
        for (info in am.getHistoricalProcessExitReasons(ctx.packageName, 0, 5)) {
            // exitSeen is a timestamp watermark. Every newer record advances it, including the
            // skipped REASON_CRASH ones, so no exit is reported twice across launches.
            if (info.timestamp <= seenUpTo) continue
            newest = maxOf(newest, info.timestamp)
            val kind = when (info.reason) {
                ApplicationExitInfo.REASON_ANR -> "ANR"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH"
                ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY_KILL"
                ApplicationExitInfo.REASON_CRASH -> null // already captured by our own handler
                else -> null
            } ?: continue
            val trace = runCatching {
                // Traces are capped at 120_000 characters so one system dump cannot fill storage.
                info.traceInputStream?.bufferedReader()?.use { it.readText().take(120_000) }
            }.getOrNull() ?: "(Android did not provide a trace)"
            // Record the process importance and memory use at the time of the exit.
            val why = (info.description ?: kind) +
                " (importance=${info.importance}, pss=${info.pss / 1024} MB, rss=${info.rss / 1024} MB)"
            // Passing the exit's own timestamp makes the file name and Time line show when the
            // process died rather than this launch. Pruning and banner choice still go by
            // lastModified, which is the write time.
            write(ctx, kind, why, trace, info.timestamp)
        }
        // Preferences are written only when the watermark actually moved.
        if (newest != seenUpTo) prefs.edit().putLong("exitSeen", newest).apply()
    }

    // ── in-app ANR watchdog (secondary; fires only in the foreground) ────────

    @Volatile private var lastTick = 0L
    @Volatile private var reportedFreezeAt = 0L
    @Volatile var watchdogRunning = true

    /** Name of the screen last shown, included in crash reports for context. */
    @Volatile var lastScreen: String = "start"

    /**
     * Spawn a daemon thread that pings the main looper every second and records a snapshot of the
     * main thread's stack once it has been blocked for ≥ 5 s — but only while the app is visible
     * to the user, and at most once per 60 s.
     */
    fun startWatchdog(ctx: Context) {
        val app = ctx.applicationContext
        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)
        // A fresh tick keeps the first iteration from counting time from before the watchdog
        // started.
        lastTick = SystemClock.uptimeMillis()
        watchdogRunning = true
        Thread(watchdog@{
            var blockedMs = 0L
            var lastLoop = SystemClock.uptimeMillis()
            while (watchdogRunning) {
                runCatching {
                    handler.post { lastTick = SystemClock.uptimeMillis() }
                    Thread.sleep(1000)
                    val now = SystemClock.uptimeMillis()
                    val gap = now - lastLoop   // elapsed since the watchdog loop last ran
                    lastLoop = now
                    // If the loop itself was delayed > 3 s, the device was slow or suspended
                    // rather than the main thread being stuck — don't accrue that lag.
                    if (gap > 3000) { blockedMs = 0L; lastTick = now; return@runCatching }
                    // The tick was posted about 1000 ms ago, which leaves 500 ms for the main
                    // thread to run it. A stale tick adds roughly 1000 ms per loop, so a report
                    // fires on about the fifth missed tick.
                    val caughtUp = now - lastTick < 1500
                    blockedMs = if (caughtUp) 0L else blockedMs + gap
                    // Only report if we haven't reported a freeze in the last 60 s AND the app is
                    // currently visible to the user.
                    if (blockedMs >= 5_000L && now - reportedFreezeAt > 60_000L
                        && isVisibleToUser()) {
                        reportedFreezeAt = now
                        val mt = mainLooper.thread
                        val detail = mt.stackTrace.joinToString("\n") { "  at $it" }
                        write(app, "ANR",
                            "Main thread blocked for ≥ ${blockedMs / 1000} s (in-app watchdog)",
                            "\"main\" state=${mt.state}\n$detail\n\n")
                        Perf.log("WATCHDOG: main thread blocked ${blockedMs} ms\n$detail")
                    }
                }.onFailure { if (it is InterruptedException) return@watchdog }
            }
        }, "norletia-anr-watchdog").apply { isDaemon = true; priority = Thread.MIN_PRIORITY; start() }
    }

    /** True when the app's process importance is visible or higher (or when it can't be read). */
    private fun isVisibleToUser(): Boolean = runCatching {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Lower importance values are more important: foreground is 100 and visible is 200. A
        // failed read returns true, so freezes are still reported.
        info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }.getOrDefault(true)

    /** Stop the watchdog. */
    fun stopWatchdog() { watchdogRunning = false }

    // ── renderer death supervisor ────────────────────────────────────────────

    /** Last time a renderer event was written as a crash report, to rate-limit. */
    @Volatile private var lastRendererReport: Long = 0L

    /**
     * Records that a WebView renderer process went away while the app survived. Rate-limited to
     * one report per 2 minutes to avoid log spam on a flapping page. The report is written on a
     * background thread.
     *
     * @param crashed  true when the renderer crashed, false when Android killed it for memory.
     * @param liveWebViews  count of WebViews currently alive in the app process.
     */
    fun recordRendererGone(ctx: Context, url: String, crashed: Boolean, liveWebViews: Int) {
        val now = System.currentTimeMillis()
        // One window covers both crashes and memory kills, so a kill suppresses a crash report
        // that follows within 2 minutes.
        if (now - lastRendererReport < 120_000L) return   // rate-limit
        lastRendererReport = now

        val rt = Runtime.getRuntime()
        // The host is empty when the URL does not parse or has no host part.
        val host = runCatching { URI(url).host ?: "" }.getOrDefault("")
        val heapUsed = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
        val heapMax  = rt.maxMemory() / (1024 * 1024)
        val body = buildString {
            append("Page host: $host\n")
            append("Live WebViews: $liveWebViews\n")
            append("Java heap: $heapUsed MB used of $heapMax MB\n")
        }
        val app = ctx.applicationContext
        val kind = if (crashed) "CRASHED" else "was killed by Android (memory)"
        // Writing happens off the caller's thread. write is @Synchronized, so it is serialised
        // with the watchdog and the uncaught handler.
        Thread({
            val f = write(app, "RENDERER",
                "WebView renderer $kind on $host — app recovered",
                body)
            // Surface it as the app's "pending" crash banner so the user sees the recovery.
            if (f != null && crashed) _pending.value = f
        }, "norletia-crash-write").apply { isDaemon = true; start() }
    }

    // ── file writing ─────────────────────────────────────────────────────────

    fun stackOf(e: Throwable): String =
        StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()

    /** Prepare a crash report for the OS share sheet: **human summary first** (fast to read in a
     * chat/email), then a summary of the main-thread stack, then the raw dump (truncated). */
    fun shareText(report: String, max: Int = 60_000): String {
        // Header lines are written first, separated from the body by a blank line.
        val sep = report.indexOf("\n\n").let { if (it < 0) minOf(report.length, 800) else it }
        val head = report.substring(0, sep).trim()
        val body = report.substring(sep).trim()
        val mainSummary = mainThreadStack(body)
        return buildString {
            append(head)
            append("\n")
            if (mainSummary != null) {
                append("\n=== Main thread (summary) ===\n")
                append(mainSummary)
                append("\n=== end main thread ===\n")
            }
            append("\n")
            append(body.take(max))
            // For example, a 75_000-character body with max 60_000 ends with "15000 more
            // characters trimmed".
            if (body.length > max) append("\n… (${body.length - max} more characters trimmed)")
        }
    }

    /** Extract the `"main" …` stack block for human reading (truncated). */
    fun mainThreadStack(trace: String, maxFrames: Int = 45): String? {
        // This matches the watchdog's `"main" state=…` line and the same thread header in system
        // ANR traces. The block runs to the first blank line after it.
        val mainIdx = Regex("(?m)^\"main\" .*$").find(trace)?.range?.first ?: return null
        val tail = trace.substring(mainIdx)
        val end = Regex("\\n\\s*\\n").find(tail)?.range?.first ?: tail.length
        val block = tail.substring(0, end)
        val lines = block.lines()
        // The default cap is 45 + 12 = 57 lines. A 100-line block keeps 57 lines plus "… (43 more
        // lines)".
        if (lines.size <= maxFrames + 12) return lines.joinToString("\n")
        return (lines.take(maxFrames + 12) + "  … (${lines.size - maxFrames - 12} more lines)")
            .joinToString("\n")
    }

    /** Also invoked off-main (watchdog) — must be safe without a Looper. */
    @Synchronized
    fun write(ctx: Context, kind: String, headline: String, body: String, whenMs: Long = System.currentTimeMillis()): File? {
        return runCatching {
            // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps the digits stable.
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date(whenMs))
            // The name is the lowercased kind, a dash, the epoch millis and ".txt", so "BG"
            // becomes "bg-…", "RENDERER" becomes "renderer-…" and "LOW_MEMORY_KILL" becomes
            // "low_memory_kill-…". The prefix checks in showsBanner depend on this. Two writes of
            // the same kind in the same millisecond share one file.
            val f = File(dir(ctx), "${kind.lowercase(Locale.US)}-$whenMs.txt")
            f.writeText(buildString {
                append("NxT PrO crash report — $kind\n")
                append("Time: $stamp\n")
                append("App: com.nxtpro.browser 1.0 (34) release\n")
                append("Device: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
                append("Last screen: $lastScreen\n")
                append("$headline\n\n")
                append(body)
            })
            f
        }.getOrNull()
    }
}
