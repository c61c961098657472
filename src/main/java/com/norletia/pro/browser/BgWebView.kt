package com.norletia.pro.browser

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView

/**
 * A [WebView] that can PARK itself invisible in the background.
 *
 * Parking = zero alpha, not focusable, hidden from accessibility and touches
 * ignored. Unparking restores all of it.
 *
 * @property keepAlive When it returns true, a non-visible window visibility is
 *  reported to the WebView as visible (see [onWindowVisibilityChanged]), so the
 *  page keeps running.
 */
class BgWebView(context: Context) : WebView(context) {
    @Volatile var keepAlive: () -> Boolean = { false }
    var parked: Boolean = false
        set(v) {
            // Setting the same value again writes nothing, so view properties change only on a
            // real transition.
            if (field == v) return
            field = v
            alpha = if (v) 0f else 1f
            isFocusable = !v
            isFocusableInTouchMode = !v
            importantForAccessibility =
                if (v) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                else View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }

    override fun onWindowVisibilityChanged(visibility: Int) {
        var shown = visibility
        // While keepAlive holds, the page is not told its window went hidden.
        if (shown != VISIBLE) {
            // If keepAlive throws, the real visibility is passed on and the callback still
            // completes.
            try {
                if (keepAlive()) shown = View.VISIBLE
            } catch (_: Throwable) {}
        }
        super.onWindowVisibilityChanged(shown)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        val c = super.onCreateInputConnection(outAttrs)
        // Record when a real text editor (inputType != TYPE_NULL) took input.
        if (c != null && outAttrs != null && outAttrs.inputType != 0) {
            // Read by onFocusChanged; a lost focus is reclaimed only within 6000 ms of this.
            editorAt = System.currentTimeMillis()
        }
        return c
    }

    @Volatile private var editorAt = 0L

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (gainFocus || parked) return
        // Only right after an editor took input: take focus back and re-show the keyboard.
        if (System.currentTimeMillis() - editorAt >= 6000) return
        // The 120 ms delay lets the focus change settle. Focus is retaken only if nothing else
        // holds it, or only the root does, and the view is still unparked, attached and shown.
        postDelayed({
            try {
                if (!parked && isAttachedToWindow && isShown &&
                    (rootView.findFocus() == null || rootView.findFocus() === rootView)
                ) {
                    requestFocus()
                    (context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                        as? android.view.inputmethod.InputMethodManager)
                        ?.showSoftInput(this, 0)
                }
            } catch (_: Throwable) {}
        }, 120)
    }

    /**
     * A parked view reports every touch as unhandled, so it never consumes one.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean =
        if (parked) false else super.dispatchTouchEvent(ev)

    override fun onTouchEvent(e: MotionEvent?): Boolean =
        if (parked) false else super.onTouchEvent(e)
}
