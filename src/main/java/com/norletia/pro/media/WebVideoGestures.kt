package com.norletia.pro.media

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.abs

/**
 * Video gestures for in-app WebView playback. Side zones: left =
 * brightness, right = volume (window brightness / system stream volume);
 * horizontal swipe = scrub with a "» +30s" pill. The top and bottom bands
 * are left to the page.
 */
object WebVideoGestures {

    /** Fractional sec on the focused video + duration, or 'none'. */
    const val TIME_JS =
        "(function(){try{var fe=document.fullscreenElement||document.webkitFullscreenElement,v=null;" +
        "if(fe)v=fe.tagName==='VIDEO'?fe:fe.querySelector('video');" +
        "if(!v){var b=0,vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++){" +
        "var r=vs[i].getBoundingClientRect(),a=r.width*r.height;if(a>b){b=a;v=vs[i];}}}" +
        "if(!v)return 'none';return v.currentTime+','+(isFinite(v.duration)?v.duration:0);}" +
        "catch(e){return 'none';}})()"

    /** Gesture kinds a drag can start. */
    enum class Mode { VOLUME, BRIGHTNESS, SEEK }

    /**
     * Which gesture a begin-pointer should start accumulating, or null to
     * stay out of the way (top 12% / bottom 18% of the view, or the touch
     * isn't decisively one axis past slop).
     */
    fun classify(downX: Float, downY: Float, dx: Float, dy: Float,
                 w: Float, h: Float, slop: Float): Mode? {
        if (w <= 0 || h <= 0) return null
        // The page keeps the top 12% and the bottom 18% (below 0.82·h).
        if (downY < h * 0.12f || downY > h * 0.82f) return null
        val ax = abs(dx); val ay = abs(dy)
        if (ax < slop && ay < slop) return null
        // Seek needs horizontal travel more than 1.2× the vertical. Otherwise the right half,
        // including the exact midline, is volume and the left half is brightness.
        return if (ax > ay * 1.2f) Mode.SEEK
        else if (downX >= w / 2f) Mode.VOLUME else Mode.BRIGHTNESS
    }

    /** Seconds per full sweep — duration-scaled 60..600 (else 120). */
    fun dragSeekSeconds(dx: Float, w: Float, durSec: Double): Int {
        if (w <= 0) return 0
        // Example: dx = w/2 on a 3600 s video gives full = 600, so the result is 300 s. With an
        // unknown duration (0) it gives 60 s.
        val full = if (durSec > 0) durSec.coerceIn(60.0, 600.0) else 120.0
        return Math.round(dx / w * full).toInt()
    }

    /** True when the second tap lands 40–320 ms after the first and close to it. */
    fun isDoubleTap(t0: Long, x0: Float, y0: Float, t1: Long,
                    x1: Float, y1: Float, slop: Float): Boolean =
        t0 > 0 && (t1 - t0) in 40..320 &&
        abs(x1 - x0) < slop * 4 && abs(y1 - y0) < slop * 4

    /** "±10s" / "±30s" HUD text with target clock when known. */
    fun seekLabel(deltaSec: Int, targetSec: Double?): String {
        val arrow = if (deltaSec >= 0) "»" else "«"
        // Uses the Unicode minus sign "−", not a hyphen.
        val sign = if (deltaSec >= 0) "+" else "−"
        val at = if (targetSec != null && targetSec >= 0) "  " + fmt(targetSec.toLong()) else ""
        return "$arrow $sign${abs(deltaSec)}s$at"
    }

    fun fmt(sec: Long): String {
        // Example: 3725 gives "1:02:05" and 125 gives "2:05".
        val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    /**
     * Drag-seek JS. [sec] is either a RELATIVE delta or, with [abs], the
     * exact target time.
     */
    fun seekJs(sec: Double, abs: Boolean): String {
        // Locale.US keeps a dot decimal separator, so the number is valid JS when spliced in; e.g.
        // -10.0 becomes "-10.00".
        val d = "%.2f".format(Locale.US, sec)
        return "(function(d,abs){try{var fe=document.fullscreenElement||document.webkitFullscreenElement,v=null;" +
                "if(fe)v=fe.tagName==='VIDEO'?fe:fe.querySelector('video');" +
                "if(!v){var b=0,vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++){" +
                "var r=vs[i].getBoundingClientRect(),a=r.width*r.height;if(a>b){b=a;v=vs[i];}}}" +
                "if(!v)return 'none';var du=isFinite(v.duration)?v.duration:1e9,t=abs?d:v.currentTime+d;" +
                "v.currentTime=Math.max(0,Math.min(du,t));" +
                "return v.currentTime+','+(isFinite(v.duration)?v.duration:0);}catch(e){return 'none';}})(" +
                d + "," + abs + ")"
    }

    fun parseTime(r: String?): Pair<Double, Double>? = try {
        // A WebView script result comes back as a JSON string with quotes, so they are trimmed
        // first. 'none', null or an empty result has no comma and yields null. A non-numeric part
        // throws and also yields null.
        val s = (r ?: "").trim('"')
        if (!s.contains(',')) null else s.split(',').let { it[0].toDouble() to it[1].toDouble() }
    } catch (_: Throwable) { null }

    // Live Controller; WeakReference so a destroyed activity doesn't pin.
    @Volatile
    private var ref: WeakReference<Controller>? = null
    val controller: Controller? get() = ref?.get()
    fun install(c: Controller) { ref = WeakReference(c) }

    /** Overlay → controller: "vol"/"bright" progress, phase 0 upd / 1 end. */
    fun inline(kind: String, dy: Float, h: Float, phase: Int) {
        val c = controller ?: return
        // Phase 1 ends both gestures whatever [kind] is.
        if (phase == 1) { c.end(); return }
        if (kind == "vol") c.volume(dy, h) else if (kind == "bright") c.brightness(dy, h)
    }

    /** Double-tap zip seconds: left third -10, right third +10, centre 0. */
    fun doubleTapSeconds(x: Float, w: Float): Int = when {
        // Example with w = 900: x < 300 gives -10, x > 600 gives +10, and the middle third does
        // nothing.
        w <= 0 -> 0; x < w / 3f -> -10; x > w * 2f / 3f -> 10; else -> 0
    }

    /**
     * Owns one-hand volume/brightness adjustment while a web video is
     * playing. [volume]/[brightness] take the TOTAL vertical drag [dy]; we
     * derive from a stored begin (reset via [end]) so the gesture is
     * absolutely anchored at its start, matching the swipe that began it.
     */
    class Controller(private val act: Activity) {
        var brightnessAllowed: () -> Boolean = { true }
        /** In-menu brightness slider pick (−1 auto); [resetBrightness] hands back to it. */
        var menuBrightness: () -> Float = { -1f }
        var brightnessOverridden = false
            private set
        private var hud: TextView? = null
        private val hide = Runnable { hud?.visibility = View.GONE }
        private var volStart = -1
        private var brightStart = -1f
        private var lastMoveAt = 0L
        private val am: AudioManager? get() = act.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        /** Vertical drag over [heightPx] of view height. */
        fun volume(totalDy: Float, heightPx: Float) {
            val a = am ?: return
            // Kept at least 1 so the percentage below never divides by zero.
            val max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            // Must run before the anchor check, so a stale gap clears volStart and re-reads the
            // current level.
            stale()
            if (volStart < 0) volStart = a.getStreamVolume(AudioManager.STREAM_MUSIC)
            val target = PlayerMath.volumeTarget(volStart, max, totalDy, heightPx)
            // Only writes when the level changes. Flags 0 means no system volume UI alongside the
            // HUD.
            if (target != a.getStreamVolume(AudioManager.STREAM_MUSIC))
                try { a.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0) } catch (_: Throwable) {}
            show("\uD83D\uDD0A Volume ${target * 100 / max}%")
        }

        fun brightness(totalDy: Float, heightPx: Float) {
            val win = act.window ?: return
            if (!brightnessAllowed()) return   // stay a no-op; never flags overridden
            brightnessOverridden = true
            stale()
            if (brightStart < 0f) {
                // Out of range (e.g. -1, no window override) → fall back to
                // the system level.
                val cur = win.attributes.screenBrightness
                // This anchor is read only once per drag. Later moves build on it, not on the
                // value just written.
                brightStart = (cur.takeIf { it in 0f..1f }) ?: systemBrightness()
            }
            val target = PlayerMath.brightnessTarget(brightStart, totalDy, heightPx)
            // The attributes are assigned back because changing the returned object alone does not
            // apply the brightness.
            win.attributes = win.attributes.also { it.screenBrightness = target }
            show("Brightness ${(target * 100).toInt()}%")
        }

        private fun systemBrightness(): Float =
            try { android.provider.Settings.System.getInt(
                act.contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f
            } catch (_: Throwable) { 0.5f }

        /** Drop begins so the next move re-anchors (end of a drag). */
        fun end() { volStart = -1; brightStart = -1f }

        private fun stale() {
            val now = SystemClock.uptimeMillis()
            // After a gap that GestureOverrides.gestureStale judges too long, both anchors are
            // dropped so the move starts fresh.
            if (GestureOverrides.gestureStale(lastMoveAt, now)) end()
            lastMoveAt = now
        }

        /** Hand brightness back to the menu's stored level. */
        fun resetBrightness() {
            brightStart = -1f
            // If brightness was never overridden, the window is left untouched. Only brightStart
            // is cleared.
            if (!brightnessOverridden) return
            brightnessOverridden = false
            GestureOverrides.resetWindow(act.window, runCatching { menuBrightness() }.getOrDefault(-1f))
        }

        fun show(text: String, ms: Long = 900) {
            // Guarded: a HUD failure must never crash the caller.
            try {
                val root = act.window?.decorView as? ViewGroup ?: return
                var tv = hud
                if (tv == null) {
                    tv = TextView(act).apply {
                        setTextColor(0xFFFFFFFF.toInt()); textSize = 16f
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        val d = resources.displayMetrics.density
                        setPadding((20 * d).toInt(), (12 * d).toInt(), (20 * d).toInt(), (12 * d).toInt())
                        background = GradientDrawable().apply {
                            cornerRadius = 12 * d
                            setColor(0xCC222222.toInt())
                        }
                        elevation = 24 * d
                    }
                    hud = tv
                }
                // Re-attaches if the pill was detached or the decor view changed.
                if (tv.parent !== root) {
                    (tv.parent as? ViewGroup)?.removeView(tv)
                    // Centred wrap-content pill.
                    root.addView(tv, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER))
                }
                tv.text = text; tv.visibility = View.VISIBLE; tv.bringToFront()
                // Removes the pending hide first, so each call restarts the timer from now.
                tv.removeCallbacks(hide); tv.postDelayed(hide, ms)
            } catch (_: Throwable) { }
        }
    }
}
