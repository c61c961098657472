package com.norletia.pro.ui.overlay

import kotlin.text.substringBefore

/**
 * Keeps the overlay sheet's window at full width and decides when a recreate may be
 * suggested. [fits] and [recreates] count how often each remedy was applied.
 */
object SheetFit {
    @Volatile var fits = 0
    @Volatile var recreates = 0

    /** Size part of the key for which a recreate was last allowed; cleared by [ok]. */
    private var lastRecreateSize: String? = null

    /** True when window and app widths are both known and differ by more than 8% of the app width. */
    fun stuck(windowW: Int, appW: Int): Boolean =
        windowW > 0 && appW > 0 &&
            kotlin.math.abs(windowW - appW) > appW * 0.08f

    /**
     * Once the window fits, the same size may again allow a recreate.
     */
    fun ok() { lastRecreateSize = null }

    /** Allows one recreate per size, the size being the key's part before '@'. */
    fun mayRecreate(key: String): Boolean {
        // The part after '@' is ignored, so "1080x2400@a" and "1080x2400@b" count as one size.
        val size = key.substringBefore('@')
        val blocked = lastRecreateSize == size
        // Recorded even when blocked, so an intervening size re-allows the first: sizes A, B, A
        // all return true.
        lastRecreateSize = size
        return !blocked
    }

    /**
     * Re-asserts MATCH_PARENT width on the view's window root via `updateViewLayout`;
     * if the width is already MATCH_PARENT, only requests a layout pass. Returns true
     * only when the window layout was updated.
     */
    fun fit(view: android.view.View): Boolean {
        val win = view.rootView ?: return false
        val lp = win.layoutParams as? android.view.WindowManager.LayoutParams ?: return false
        // Detached windows are skipped; updateViewLayout needs a view that the window manager
        // holds.
        if (!win.isAttachedToWindow) return false
        // Any exception from the window manager is swallowed and reported as false.
        return runCatching {
            if (needsMatchParent(lp.width)) {
                lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT
                (view.context.getSystemService(android.content.Context.WINDOW_SERVICE)
                        as android.view.WindowManager).updateViewLayout(win, lp)
                fits++; true
            } else {
                // Width already MATCH_PARENT: just request a fresh layout pass.
                win.requestLayout()
                false
            }
        }.getOrDefault(false)
    }

    /** Pure core of the MATCH_PARENT check; -1 is MATCH_PARENT. */
    fun needsMatchParent(lpWidth: Int): Boolean {
        return lpWidth != android.view.WindowManager.LayoutParams.MATCH_PARENT
    }

    /** Width of the hosting Activity's decor view, or 0 if there is none. */
    fun appWidth(view: android.view.View): Int {
        var c: android.content.Context = view.context
        // Unwraps ContextWrappers until an Activity; a non-Activity base context yields 0.
        while (c is android.content.ContextWrapper && c !is android.app.Activity) c = c.baseContext
        return runCatching { (c as? android.app.Activity)?.window?.decorView?.width ?: 0 }.getOrDefault(0)
    }
}
