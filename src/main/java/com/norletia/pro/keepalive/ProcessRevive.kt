package com.norletia.pro.keepalive

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.norletia.pro.media.PipDiag
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Process-kill helpers.
 *
 * 1) Remembers which top-level tab was open when the app last went to background and,
 *    on a cold start without saved state, reports that tab so it can be revived. This
 *    only applies when the mark is recent and no shared data or text arrived.
 * 2) On Android 11+ reads the OS exit history (ApplicationExitInfo) and mirrors it to
 *    PiP diagnostics and exit_reasons.txt. Failures are swallowed.
 * 3) Asks once for the battery-optimization exemption.
 */
object ProcessRevive {
    /**
     * All revive state lives in this one private preferences file, so clear() wipes the
     * battery_asked flag along with the tab mark.
     */
    private const val P = "norletia_revive"
    /**
     * 24 h = 86,400,000 ms. An older mark is treated as stale, and the start counts as normal.
     */
    const val MAX_AGE_MS = 24L * 60 * 60 * 1000

    // --- background left-mark ----------------------------------------------------

    /** Remember which top-level tab the user was on when the app went to background. */
    fun markLeft(ctx: Context, pageTab: String?) {
        try {
            // apply() writes asynchronously. A failure here just leaves the previous mark in
            // place.
            ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
                .putBoolean("left", true)
                .putLong("at", System.currentTimeMillis())
                .putString("tab", pageTab)
                .apply()
        } catch (_: Throwable) {}
    }

    /** The app is back in front; the background mark no longer applies. */
    fun markBack(ctx: Context) {
        try {
            ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putBoolean("left", false).apply()
        } catch (_: Throwable) {}
    }

    /** Forget all stored revive state. */
    fun clear(ctx: Context) {
        try {
            ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().clear().apply()
        } catch (_: Throwable) {}
    }

    /**
     * Decide whether this start should revive the tab stored by [markLeft] and, if so,
     * return it ("" when none was stored). Null = a normal start. Never throws.
     */
    fun reviveTab(ctx: Context, hasSavedState: Boolean, intent: Intent?): String? = try {
        val sp = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        // Any incoming URI or EXTRA_TEXT counts as shared content, which should win over reopening
        // the old tab.
        val shared = intent?.data != null || (intent?.hasExtra(Intent.EXTRA_TEXT) == true)
        // With no stored "at", the age equals the whole current epoch time and fails the range
        // check. A clock set backwards gives a negative age, which also fails. A stored null tab
        // still revives, and is returned as "".
        if (shouldRevive(hasSavedState, sp.getBoolean("left", false),
                System.currentTimeMillis() - sp.getLong("at", 0L),
                intent?.action, shared)) sp.getString("tab", null) ?: "" else null
    } catch (_: Throwable) { null }

    /** The revive decision itself, free of Android state. */
    fun shouldRevive(
        hasSavedState: Boolean,
        leftInBackground: Boolean,
        ageMs: Long,
        action: String?,
        hasData: Boolean,
    ): Boolean =
        !hasSavedState && leftInBackground &&
            ageMs in 0..MAX_AGE_MS && !hasData &&
            (action == null || action == Intent.ACTION_MAIN)

    // --- ApplicationExitInfo history (Android 11+) --------------------------------

    /**
     * Mirror up to 8 recent exit reasons to PiP diagnostics and exit_reasons.txt on a
     * low-priority background thread. No-op below API 30.
     */
    fun logExitReasons(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // A binder query plus file I/O, so it runs off the calling (usually main) thread.
        Thread({
            try {
                val am = ctx.getSystemService(ActivityManager::class.java)!!
                // Pid 0 means any process of this package. The list is capped at 8 and comes
                // newest first.
                val records = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 8)
                val text = records.joinToString(separator = "\n") { r ->
                    "${r.processName ?: "?"}: ${describe(
                        r.reason, r.importance, r.pss, r.rss, r.description, r.timestamp,
                    )}"
                }
                // Each call overwrites the file, so it only ever holds the latest query.
                File(ctx.filesDir, "exit_reasons.txt").writeText(text + "\n")
                // Newest-first order makes the first record the most recent exit. An empty history
                // logs nothing.
                records.firstOrNull()?.let { last ->
                    PipDiag.log("last process exit: ${describe(
                        last.reason, last.importance, last.pss, last.rss, last.description, last.timestamp,
                    )}")
                }
            } catch (_: Throwable) {}
        }, "exit-reasons").apply { priority = Thread.MIN_PRIORITY }.start()
    }

    /** One line: "yyyy-MM-dd HH:mm:ss REASON while background pss=…MB rss=…MB <desc>". */
    fun describe(reason: Int, importance: Int, pss: Long, rss: Long, desc: String?, ts: Long): String {
        val name = when (reason) {
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            else -> "UNKNOWN($reason)"
        }
        // A larger importance value means less important, so anything at or past
        // IMPORTANCE_BACKGROUND is reported as background.
        val imp = if (importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
            "background" else "foreground(imp=$importance)"
        // Locale.US keeps ASCII digits. The time zone is the device default.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(Date(ts))
        // pss and rss are in kB, and integer division truncates: 153,700 kB becomes 150MB. A null
        // desc leaves a trailing space.
        return "$stamp $name while $imp pss=${pss / 1024}MB rss=${rss / 1024}MB ${desc ?: ""}"
    }

    // --- battery-optimization exemption ------------------------------------------

    /**
     * Show the system battery-optimization exemption dialog at most once, and only
     * while the app is not already exempt.
     */
    fun askBatteryOnce(act: Activity) {
        try {
            val sp = act.getSharedPreferences(P, Context.MODE_PRIVATE)
            if (sp.getBoolean("battery_asked", false)) return
            val pm = act.getSystemService(PowerManager::class.java)!!
            if (pm.isIgnoringBatteryOptimizations(act.packageName)) return
            // The flag is set before the launch, so a failed or dismissed dialog is never shown
            // again.
            sp.edit().putBoolean("battery_asked", true).apply()
            act.startActivity(Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${act.packageName}"),
            ))
        } catch (_: Throwable) {}
    }
}
