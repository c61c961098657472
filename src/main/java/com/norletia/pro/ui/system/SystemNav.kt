package com.norletia.pro.ui.system

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inspector.WindowInspector
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.norletia.pro.browser.InputGuard

// Hides the navigation bar on the activity window and on the other windows of the process.
object SystemNav {
    @Volatile var enabled: Boolean = true

    // Number of hide requests recorded by note().
    @Volatile
    var applied: Int = 0
        private set

    // Rolling log of the reasons of recent hide requests (at most 60 entries).
    val log = ArrayDeque<String>()
    fun last(): String? = synchronized(log) { log.lastOrNull() }
    fun reasons(): List<String> = synchronized(log) { log.toList() }
    fun clear() = synchronized(log) { log.clear() }

    /**
     * Also called for skipped and already-hidden requests, so applied counts requests rather than
     * real hides; the log keeps only the newest 60.
     */
    private fun note(reason: String) {
        applied++
        synchronized(log) { log.addLast(reason); while (log.size > 60) log.removeFirst() }
    }

    // True when the user is typing, except for "ime" requests, which must always pass.
    fun skipWhileTyping(reason: String): Boolean =
        reason != "ime" && InputGuard.typing()

    fun hide(activity: Activity?, reason: String) =
        hide(activity?.window, reason)

    fun hide(window: Window?, reason: String) {
        if (!enabled || window == null) return
        if (skipWhileTyping(reason)) {
            note("skip-typing:$reason")
            return
        }
        try {
            // An already hidden bar is only recorded; no insets calls are made again.
            if (alreadyHidden(window.decorView)) { note(reason); return }
            val controller =
                WindowCompat.getInsetsController(window, window.decorView)
            // Behavior is set before hiding so a swipe brings the bar back only transiently.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.navigationBars())
            note(reason)
        } catch (ignored: Throwable) {
            // best-effort visual chrome only, failures are ignored
        }
    }

    // A hide is needed unless the bar is known to be hidden and swipe-transient behavior is set.
    fun needsHide(navVisible: Boolean?, transientBehavior: Boolean): Boolean =
        navVisible != false || !transientBehavior

    /**
     * Null views and any error count as not hidden, so callers go on to hide.
     */
    fun alreadyHidden(v: View?): Boolean {
        if (v == null) return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Null insets (e.g. a detached view) pass as null, which needsHide treats as
                // visible.
                val requested = v.rootWindowInsets?.isVisible(WindowInsets.Type.navigationBars())
                val behaviour = v.windowInsetsController?.systemBarsBehavior
                !needsHide(requested, behaviour == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            } else {
                @Suppress("DEPRECATION")
                (v.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                (v.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0
            }
        } catch (ignored: Throwable) { false }
    }

    // Same as hide(Window,..), but for a bare root view of another window.
    fun hideView(root: View?, reason: String) {
        if (!enabled || root == null) return
        // Unlike hide(Window, ..), a skip while typing is not logged here.
        if (skipWhileTyping(reason)) return
        try {
            if (alreadyHidden(root)) {
                note(reason)
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A view without a controller is left alone and not recorded.
                val controller = root.windowInsetsController ?: return
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsets.Type.navigationBars())
            } else {
                @Suppress("DEPRECATION")
                root.systemUiVisibility = root.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            note(reason)
        } catch (ignored: Throwable) { }
    }

    // Window-wide reach: every window attached to the process except our own decor.
    fun otherWindows(own: View?): List<View> {
        // WindowInspector needs API 29, so older devices only get their own window handled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        return try {
            WindowInspector.getGlobalWindowViews().filter {
                it !== own && it.isAttachedToWindow
            }
        } catch (ignored: Throwable) { emptyList() }
    }

    // Hide the nav bar on every other window of the process as well (e.g. popups).
    fun hideOtherWindows(activity: Activity, reason: String) {
        val own = try { activity.window.decorView } catch (ignored: Throwable) { null }
        otherWindows(own).forEach { hideView(it, reason) }
    }

    val OTHER_WINDOW_DELAYS = longArrayOf(0, 32, 160, 450)
    /**
     * Posts to the main looper so the delayed sweeps touch views on the UI thread.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    // On focus gain hide on our window; on focus loss sweep the other windows at a few delays.
    fun onFocusChanged(activity: Activity, hasFocus: Boolean) {
        if (hasFocus) {
            hide(activity, "focus")
            return
        }
        // Repeated sweeps at 0, 32, 160 and 450 ms reach windows attached after focus moved; each
        // pass is dropped once the activity is finishing.
        for (delay in OTHER_WINDOW_DELAYS) {
            try {
                main.postDelayed({
                    if (!activity.isFinishing) hideOtherWindows(activity, "window")
                }, delay)
            } catch (ignored: Throwable) { }
        }
    }
}
