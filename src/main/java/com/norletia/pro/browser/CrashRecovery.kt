package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

/**
 * Crash / safe-mode recovery.
 *
 * If last session exited uncleanly OR safe-mode is engaged, *and* there are tabs to restore,
 * the UI should ask the user whether to restore — rather than either silently blank-slating
 * (losing tabs) or silently restoring (possibly re-crashing in the same state).
 */
object CrashRecovery {
    /**
     * activeId and safeStart are carried alongside the tabs so the prompt's answer can restore the
     * same active tab and mode.
     */
    data class Pending(val tabs: List<BrowserTab>, val activeId: String, val safeStart: Boolean)

    /**
     * True when the app should prompt before restoring. Pure, so it's unit-testable without a device.
     * Only prompt when there is something to recover and a genuine signal it isn't a clean start.
     */
    fun shouldAsk(unclean: Boolean, safeStart: Boolean, restorableTabs: Int): Boolean =
        restorableTabs > 0 && (unclean || safeStart)
}
