package com.norletia.pro.diagnostics

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Per-navigation loading-time diagnostics. Records, for every main-frame load, the
 * real timing through three lanes:
 *   paint        = navigation start → first paint (what the user actually feels)
 *   started      = navigation start → page actually began loading in the WebView
 *   ourIntercept = time spent inside OUR intercept hook — if this is large WE cause a slowdown.
 *
 * Read it with `adb shell run-as com.norletia.pro cat files/nav_timing.txt`.
 * Lightweight by design: the file is trimmed to its last 200 lines, and written off the UI thread.
 */
object NavTiming {
    private const val MAX_LINES = 400
    const val FILE = "nav_timing.txt"
    private val navs = ConcurrentHashMap<String, Nav>()

    /** File writes go off the hot path on their own lowest-priority daemon thread. */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nav-timing").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    @Volatile private var dir: File? = null

    /** Threshold for a "slow" hook (ms). OUR intercept is normally <1ms, so anything ≥ this IS a cost WE added
     *  on the main thread. */
    const val SLOW_MS = 50L

    /** Time source for all measurements; elapsed realtime by default. */
    var clock: () -> Long = { SystemClock.elapsedRealtime() }

    private class Nav(val url: String, val t0: Long) {
        @Volatile var interceptMs = -1L
        @Volatile var startedAt = -1L   // clock() when pageStarted fired
    }

    /** Bind the directory the timing file is written to. */
    fun init(ctx: Context) {
        dir = ctx.applicationContext.filesDir
    }

    /** Register / look up the in-flight navigation for a tab. Hooks may fire in either
     *  order; whichever is first sets t0. */
    fun begin(tab: String, url: String) {
        val cur = navs[tab]
        // The same tab and URL within 60 s keeps the first t0, so a later hook for that load can't
        // restart the clock. For example, intercept at 100 ms and pageStarted at 350 ms leave t0
        // at 100. A new URL, or one older than 60 s, starts a fresh entry.
        if (cur != null && cur.url == url && clock() - cur.t0 < 60_000L) return
        navs[tab] = Nav(url, clock())
    }

    fun mainIntercept(tab: String, url: String, ms: Long) {
        begin(tab, url)
        // The last intercept reported for this load wins.
        navs[tab]?.interceptMs = ms
    }

    fun pageStarted(tab: String, url: String) {
        begin(tab, url)
        // Only the first pageStarted counts; repeats leave startedAt as it was.
        navs[tab]?.let { if (it.startedAt < 0L) it.startedAt = clock() }
    }

    fun firstPaint(tab: String, url: String) {
        // Removing the entry means a second first-paint for the same load finds nothing and writes
        // no line.
        val n = navs.remove(tab) ?: return
        val now = clock()
        // started is -1 when pageStarted never fired before first paint; ourIntercept stays -1
        // when no intercept was reported.
        append(line(
            url = n.url,
            paintMs = now - n.t0,
            interceptMs = n.interceptMs,
            startedMs = if (n.startedAt >= 0) n.startedAt - n.t0 else -1L,
        ))
    }

    /** A hook ran for at least [SLOW_MS] — WE did real work on the main thread.
     *  Recorded even without a navigation, so a freeze still leaves a culprit in nav_timing.txt. */
    fun slowHook(hook: String, url: String, ms: Long) {
        if (ms < SLOW_MS) return
        append("${stamp()} SLOW $hook ${ms}ms ${short(url)}")
    }

    fun line(url: String, paintMs: Long, interceptMs: Long, startedMs: Long): String =
        "${stamp()} paint=${paintMs}ms started=${startedMs}ms ourIntercept=${interceptMs}ms ${short(url)}"

    /**
     * Drops the fragment, then caps at 140 characters. A 200-character URL becomes its first 140
     * characters plus "…".
     */
    fun short(u: String): String = u.substringBefore('#').let { if (it.length > 140) it.take(140) + "…" else it }

    private fun stamp(): String =
        java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())

    private fun append(s: String) {
        // Before init, lines are dropped silently.
        val d = dir ?: return
        // Local copy: a mutable property can't be smart-cast to non-null inside the lambda.
        io.execute { runCatching {
            val f = File(d, FILE)
            f.appendText(s + "\n")
            // Past 96,000 bytes the file is rewritten to its last 200 lines. Any IO failure is
            // swallowed by runCatching.
            if (f.length() > 96_000) f.writeText(f.readLines().takeLast(200).joinToString("\n", postfix = "\n"))
        } }
    }

    /**
     * A missing file or any read failure gives "".
     */
    fun read(ctx: Context): String = try { File(ctx.filesDir, FILE).let { if (it.exists()) it.readText() else "" } } catch (_: Throwable) { "" }
}
