package com.norletia.pro.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Detects the app's unhealthy STATE, not just a fatal exception.
 *
 *  - **Unclean exit**: the previous session was marked crashed, the platform reports its
 *    exit as a crash, or it died before it proved stable.
 *  - **Early death** (process died before a session proved stable): a STREAK; [SAFE_AFTER]
 *    in a row recommend a safe start (see [Verdict.safeStart]).
 *
 * The decision is taken here, BEST-EFFORT — if this object can fail, it must fail toward
 * "normal start".
 */
object StartupGuard {
    private const val PREFS = "norletia_startup"
    const val STABLE_MS = 8_000L
    /** Early deaths in a row that recommend a safe start. */
    const val SAFE_AFTER = 2

    /**
     * Before onProcessStart runs, or if it throws before publishing, the verdict reads as a clean,
     * normal start.
     */
    private val _verdict = MutableStateFlow(Verdict(0, false, false))
    /** The verdict for this process, observable. */
    val verdict: StateFlow<Verdict> = _verdict.asStateFlow()

    @Volatile private var armed = false

    /** What this start looks like. [safeStart] is a RECOMMENDATION; [userExit] marks a previous
     *  exit the user asked for. */
    data class Verdict(val earlyDeaths: Int, val safeStart: Boolean, val unclean: Boolean, val userExit: Boolean = false)

    /**
     * The decision, as a pure function so it can be tested without booting an Android process.
     * A streak of [SAFE_AFTER] early deaths recommends a safe start; a crash mark, a crash exit
     * or an unfinished previous start make the start unclean.
     */
    fun decide(
        prevBooting: Boolean, prevEarlyDeaths: Int,
        crashMark: Boolean, exitWasCrash: Boolean,
    ): Verdict {
        /**
         * The streak grows only while the previous start never reached markStable, and is capped
         * at 99. Previous early=1 and still booting gives 2, which is ≥ SAFE_AFTER, so a safe
         * start is recommended. A stable previous start resets it to 0.
         */
        val deaths = if (prevBooting) (prevEarlyDeaths + 1).coerceAtMost(99) else 0
        val unclean = crashMark || exitWasCrash || prevBooting
        val safe = deaths >= SAFE_AFTER
        return Verdict(deaths, safe, unclean)
    }

    /** Runs [onProcessStart] at most once per process. */
    fun arm(ctx: Context) {
        // Only the first call per process gets past this.
        if (armed) return
        armed = true
        onProcessStart(ctx)
    }

    /** Call ONCE at process start: decides the verdict and arms the next marks. */
    fun onProcessStart(ctx: Context) {
        try {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val exit = lastExit(ctx, p)
            val v0 = decide(
                prevBooting = p.getBoolean("booting", false),
                prevEarlyDeaths = p.getInt("early", 0),
                crashMark = p.getBoolean("crashed", false),
                exitWasCrash = exit != null && exitIsCrash(exit.first),
            ).copy(userExit = exit != null && exitIsUserExit(exit.first, exit.second))
            // Published before the marks are written, so the verdict survives even if the commit
            // below throws.
            _verdict.value = v0
            // Arm for THIS start: "booting" is set now and only cleared later by [markStable] —
            // so a death in between leaves it true for whatever starts next.
            // commit() not apply(): these marks must be on disk before this process can die.
            p.edit()
                .putBoolean("booting", true).putInt("early", v0.earlyDeaths).putBoolean("crashed", false)
                .commit()
        } catch (e: Throwable) { /* never let the guard block startup */ }
    }

    /** Call after the session survives [STABLE_MS] — clears the early-death streak. */
    fun markStable(ctx: Context) {
        // Best-effort, like the rest of this object — and apply(), unlike the marks above:
        // a lost write errs toward a warning, never toward silence.
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("booting", false).putInt("early", 0).apply() } catch (_: Throwable) {}
    }

    /** Marks this session as crashed, synchronously so the next start can read it. Must never throw. */
    fun markCrashed(ctx: Context) {
        try {
            // commit() is synchronous, so the mark is on disk before the process can go down.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("crashed", true).commit()
        } catch (_: Throwable) {}
    }

    /** Recovery ran (or was cancelled): drop the recommendation and the unclean flag. */
    fun recoveryAnswered() {
        // earlyDeaths and userExit are kept; only the recommendation and unclean flag are cleared.
        _verdict.value = _verdict.value.copy(safeStart = false, unclean = false)
    }

    /** The newest platform-recorded exit of this app as (reason, description), or null on
     *  API < 30, when there is none, when it was already seen, or on failure. */
    private fun lastExit(ctx: Context, p: android.content.SharedPreferences): Pair<Int, String>? {
        // getHistoricalProcessExitReasons exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) return null
        return try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // pid 0 matches any process; maxNum 1 asks for the newest exit only.
            val e = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 1).firstOrNull() ?: return null
            val seen = p.getLong("exit_seen", 0L)
            // The timestamp watermark keeps an exit already seen by an earlier start from being
            // counted again.
            if (e.timestamp <= seen) return null
            // apply(): if this write is lost, the same exit may be reported once more next start.
            p.edit().putLong("exit_seen", e.timestamp).apply()
            e.reason to (e.description ?: "")
        } catch (_: Throwable) { null }
    }

    /** An exit the user asked for: a user-requested kill, or a "remove task" (recents swipe). */
    fun exitIsUserExit(reason: Int, description: String): Boolean =
        reason == android.app.ApplicationExitInfo.REASON_USER_REQUESTED ||
        (reason == android.app.ApplicationExitInfo.REASON_OTHER &&
         description.contains("remove task", ignoreCase = true))

    /**
     * An ANR counts as a crash here.
     */
    fun exitIsCrash(reason: Int): Boolean =
        reason == android.app.ApplicationExitInfo.REASON_CRASH ||
        reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE ||
        reason == android.app.ApplicationExitInfo.REASON_ANR
}
