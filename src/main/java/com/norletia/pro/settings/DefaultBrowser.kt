package com.norletia.pro.settings

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/**
 * ═══════════════════════════════════════════════════════════════════════════
 *  System default-browser helper
 * ═══════════════════════════════════════════════════════════════════════════
 *
 *  Detects whether the app is the device's default browser and prompts the OS
 *  to set it.
 *
 *  Uses RoleManager (ROLE_BROWSER) on Android 10+. Falls back to opening the
 *  system "Default apps" screen on older devices.
 *
 *  NOTE: AutoAsk below only prompts while [AutoAsk]'s ready flag is set, and
 *  it is throttled so the dialog is shown at most once every 3 days.
 * ═══════════════════════════════════════════════════════════════════════════
 */
object DefaultBrowser {

    /** Throttle window for the automatic prompt: at most once per 3 days. */
    const val EVERY_MS = 3L * 24 * 60 * 60 * 1000

    private const val PREFS_NAME = "nxt_defbrowser"

    /** True if the app currently handles ACTION_VIEW http(s) (i.e. is the default). */
    fun isDefault(ctx: Context): Boolean = try {
        // RoleManager exists from API 29, and holding ROLE_BROWSER is the system's own record of
        // which app is the default browser.
        if (Build.VERSION.SDK_INT >= 29) {
            val rm = ctx.getSystemService(RoleManager::class.java)
            rm != null && rm.isRoleHeld(RoleManager.ROLE_BROWSER)
        } else {
            // Before API 29, resolve a sample https link instead. With no default chosen, the
            // system chooser resolves, so the package name only matches when this app is the
            // default.
            val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
            val resolved = ctx.packageManager
                .resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            resolved?.activityInfo?.packageName == ctx.packageName
        }
    } catch (t: Throwable) { false }

    /** Prompt the OS to make the app the default browser. Must be called from an Activity. */
    fun request(act: Activity) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val rm = act.getSystemService(RoleManager::class.java)
                // If the role is unavailable or already held, no dialog starts and control drops
                // through to the settings screen below.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_BROWSER) &&
                    !rm.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                    @Suppress("DEPRECATION")
                    act.startActivityForResult(
                        rm.createRequestRoleIntent(RoleManager.ROLE_BROWSER), 7311)
                    // Returning here keeps the settings fallback from opening on top of the role
                    // dialog.
                    return
                }
            }
        } catch (e: Throwable) { /* fall through to settings */ }
        // Fallback: system Default-apps screen (user picks the app)
        try { act.startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)) }
        catch (e: Throwable) { try { act.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (e1: Throwable) {} }
    }

    /**
     * Pure decision: should the automatic prompt fire right now?
     * Only ever true when the app is NOT the default and the last auto-ask is
     * at least [EVERY_MS] old (a never-asked install, lastAskedAt == 0,
     * always qualifies).
     */
    fun shouldAsk(isDefault: Boolean, lastAskedAt: Long, now: Long): Boolean =
        !isDefault && (lastAskedAt <= 0L || now - lastAskedAt >= EVERY_MS)

    /**
     * Automatic prompt. Does NOTHING unless [ready] is true AND the app is
     * not already the default AND it hasn't asked in the last 3 days.
     * After a short grace period it opens the system dialog and records
     * the timestamp.
     *
     * @param ready true only when the Activity is in the foreground.
     */
    @Composable
    fun AutoAsk(ready: Boolean) {
        val ctx = LocalContext.current
        // Keyed on ready, so ready turning false cancels a pending delay and no prompt fires.
        LaunchedEffect(ready) {
            // Never act unless we're fully in the foreground.
            if (!ready) return@LaunchedEffect
            // Grace period so the prompt never lands mid-launch.
            delay(1500)
            val sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // A stored 0 means never asked. If the clock moved back, now minus last is negative
            // and the ask waits.
            if (!shouldAsk(isDefault(ctx), sp.getLong("last", 0L), now)) return@LaunchedEffect
            // Saved before request, so a failed or dismissed prompt, or a non-Activity context
            // that skips it, still starts the 3-day window of 259,200,000 ms.
            sp.edit().putLong("last", now).apply()
            (ctx as? Activity)?.let { request(it) }
        }
    }
}
