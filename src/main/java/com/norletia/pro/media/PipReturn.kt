package com.norletia.pro.media

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.util.Locale

/** Remembers the tab, URL, video time and scroll position on leaving PiP, so the page can be restored later. */
object PipReturn {

    /** How soon after going floating a finish still counts as the user dismissing the PiP window. */
    const val DISMISS_WINDOW_MS = 15000L

    /** A saved record older than this is not restored. */
    const val MAX_AGE_MS = 86400000L

    /**
     * The preferences file name; save, has, clear and take all read and write this one file.
     */
    private const val P = "norletia_pip_return"

    /** Returns JSON with the chosen video's current time (t, -1 if unknown), the page scroll (y) and the URL (u). */
    const val PROBE_JS = "(function(){try{var v=window.__avPipEl&&window.__avPipEl.tagName==='VIDEO'?window.__avPipEl:null;if(!v){var a=-1;document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect(),s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;v=x;}});}return JSON.stringify({t:v&&v.duration>0?v.currentTime:-1,y:Math.round(window.scrollY||0),u:location.href});}catch(e){return '{}';}})()"

    val RETRY_MS = longArrayOf(900L, 1800L, 3000L, 4500L, 7000L, 10000L)

    /** Only a fresh, plain launch (no data or shared text) may restore a record that isn't too old. */
    fun mayRestore(ageMs: Long, action: String?, hasData: Boolean): Boolean =
        ageMs in 0..MAX_AGE_MS && !hasData && (action == null || action == Intent.ACTION_MAIN)

    /**
     * Video time is stored as a Float, so long positions lose some precision. -1 for time or
     * scroll means unknown.
     */
    fun save(ctx: Context, tab: String?, url: String?, videoSec: Double = -1.0, scrollY: Int = -1) {
        // The "http" prefix check also admits https.
        if (tab.isNullOrBlank() || url.isNullOrBlank() || !url.startsWith("http")) return
        try {
            // Mode 0 is MODE_PRIVATE. apply() writes asynchronously, and any failure is ignored.
            ctx.getSharedPreferences(P, 0).edit()
                .putString("tab", tab)
                .putString("url", url)
                .putFloat("t", videoSec.toFloat())
                .putInt("y", scrollY)
                .putLong("at", System.currentTimeMillis())
                .apply()
        } catch (_: Throwable) {}
    }

    fun has(ctx: Context): Boolean =
        try {
            // save writes every key together, so the "tab" key alone marks a stored record.
            ctx.getSharedPreferences(P, 0).contains("tab")
        } catch (_: Throwable) {
            false
        }

    fun clear(ctx: Context) {
        try {
            ctx.getSharedPreferences(P, 0).edit().clear().apply()
        } catch (_: Throwable) {}
    }

    /** Returns the saved record if it may be restored for [intent]; any saved record is cleared either way. */
    fun take(ctx: Context, intent: Intent?): Rec? =
        try {
            val sp = ctx.getSharedPreferences(P, 0)
            val tab = sp.getString("tab", null)
            // A missing "at" gives an age equal to the current clock, far over MAX_AGE_MS. If the
            // clock moved backwards, the age is negative. Both cases are rejected.
            val rec = if (tab != null && mayRestore(
                    System.currentTimeMillis() - sp.getLong("at", 0L),
                    intent?.action,
                    intent?.data != null || intent?.hasExtra(Intent.EXTRA_TEXT) == true,
                )
            ) {
                Rec(tab, sp.getString("url", "") ?: "", sp.getFloat("t", -1f).toDouble(), sp.getInt("y", -1))
            } else {
                null
            }
            // A rejected record is cleared too, so a stale or refused record is never offered on a
            // later launch.
            if (tab != null) sp.edit().clear().apply()
            rec
        } catch (_: Throwable) {
            null
        }

    /**
     * Script that answers 'wait' until the page for [url] is loaded, then restores the scroll position and the
     * video time once and answers 'done'. On the [last] attempt it doesn't wait for a video to show up.
     */
    fun restoreJs(url: String, videoSec: Double, scrollY: Int, last: Boolean): String {
        // The script compares location.href with its fragment removed, so the fragment is removed
        // here as well. quote() yields an escaped, double-quoted string that is valid as a JS
        // literal.
        val u = JSONObject.quote(url.substringBefore('#'))
        // Locale.US keeps a '.' decimal point; a ',' would break the script. For example, 12.345
        // becomes "12.35".
        val t = if (videoSec > 0.0) String.format(Locale.US, "%.2f", videoSec) else "-1"
        // window.__avBack makes the restore run only once per page, even if the script is injected
        // again.
        return "(function(){try{if(window.__avBack)return 'done';if(location.href.split('#')[0]!==" + u +
            ")return 'wait';if(document.readyState==='loading')return 'wait';" +
            (if (scrollY > 0) "if(Math.abs((window.scrollY||0)-" + scrollY + ")>4)window.scrollTo(0," + scrollY + ");" else "") +
            "var T=" + t +
            ";if(T>0){var v=null,a=-1;document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect(),s=r.width*r.height;if(s>a){a=s;v=x;}});if(!v||!(v.duration>0)){" +
            (if (!last) "return 'wait';" else "") +
            "}else if(Math.abs(v.currentTime-T)>2){v.currentTime=Math.min(T,Math.max(0,v.duration-1));}}window.__avBack=1;return 'done';}catch(e){return 'err';}})()"
    }

    /**
     * A finish within 15 s of going floating counts as a dismiss. A configuration change such as
     * rotation does not.
     */
    fun isPipDismiss(isFinishing: Boolean, changingConfigurations: Boolean, msSinceFloating: Long): Boolean =
        isFinishing && !changingConfigurations && msSinceFloating in 0..DISMISS_WINDOW_MS

    data class Rec(val tab: String, val url: String, val videoSec: Double, val scrollY: Int)
}
