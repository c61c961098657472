package com.norletia.pro.browser

/**
 * ONE place that decides what the Back key / gesture does — so every backstop
 * follows the SAME logic instead of each scattering its own.
 *
 * Pure object: no Android, no Compose. The caller gathers the live browser/nav
 * state into [Input], we return the single [Action] to perform, and the caller
 * executes it, so one press maps to exactly one action.
 */
object BackDispatch {

    /** Double-back exit window, in ms. */
    const val EXIT_WINDOW_MS = 2000L

    enum class Action {
        CLOSE_OVERLAY,   // close the open overlay first
        POP_NAV,         // pop one nav-stack route
        CLOSE_RESULTS,   // close the results overlay
        RESTORE_AI,      // a chat was opened from an answer -> back to it
        RESTORE_SERP,    // a result was opened from the SERP -> back to it
        WEB_BACK,        // go back one in the page in front
        GO_HOME,         // not on Home -> Home
        ARM_EXIT,        // first back on Home: arm the exit timer
        EXIT,            // second back inside the window: exit
        LOAD_REDIRECTOR, // a tab opened from a redirector link: load that link first
        CLOSE_TO_OPENER  // popup tab: fold back into its opener
    }

    /**
     * Inputs that drive the back decision.
     *
     * @param overlayOpen    an overlay is open
     * @param nestedRoute    the nav stack is deeper than one route
     * @param canPopNav      the nav controller has a back entry
     * @param showResults    the results overlay is up
     * @param showHome       Home is the active tab
     * @param returnToAi     a chat was opened from an AI answer -> back returns to it
     * @param returnToSerp   a result was opened from the SERP -> back returns to it
     * @param tabCanGoBack   the page in front has in-page history
     * @param webViewAlive   the page in front still has a live WebView
     * @param exitArmedAt    epoch ms the exit-warning was last armed (0 = not armed)
     * @param now            current epoch ms
     * @param popupWithOpener the front tab is a popup whose opener is still alive
     * @param redirectorUrl  the redirector link this tab must load first, or null
     */
    data class Input(
        val overlayOpen: Boolean,
        val nestedRoute: Boolean,
        val canPopNav: Boolean,
        val showResults: Boolean,
        val showHome: Boolean,
        val returnToAi: Boolean,
        val returnToSerp: Boolean,
        val tabCanGoBack: Boolean,
        val webViewAlive: Boolean,
        val exitArmedAt: Long,
        val now: Long,
        val popupWithOpener: Boolean = false,
        val redirectorUrl: String? = null
    )

    /** Decide the single action for this back press. Order is fixed. */
    fun decide(i: Input): Action = when {
        // 1) an open overlay closes first
        i.overlayOpen -> Action.CLOSE_OVERLAY
        // 2) a pushed in-app screen pops one route, or goes Home when nothing can pop
        i.nestedRoute -> if (i.canPopNav) Action.POP_NAV else Action.GO_HOME
        // 3) the results overlay closes
        i.showResults -> Action.CLOSE_RESULTS
        // 4) a tab opened from a redirector link loads that link first
        !i.showHome && i.redirectorUrl != null -> Action.LOAD_REDIRECTOR
        // 5) a tab with its own history goes Back inside itself
        !i.showHome && i.tabCanGoBack && i.webViewAlive -> Action.WEB_BACK
        // 6) a popup tab closes and returns to its opener
        !i.showHome && i.popupWithOpener -> Action.CLOSE_TO_OPENER
        // 7) Back restores what the tab was opened from — the AI chat first,
        //    then the SERP; otherwise it goes Home.
        !i.showHome && i.returnToAi -> Action.RESTORE_AI
        !i.showHome && i.returnToSerp -> Action.RESTORE_SERP
        /**
         * Any tab off Home with nothing else to undo ends here, so the exit check below only ever
         * runs on Home.
         */
        !i.showHome -> Action.GO_HOME
        // 8) Home: double-back to exit
        else -> if (i.exitArmedAt > 0 && i.now - i.exitArmedAt in 0..EXIT_WINDOW_MS)
            /**
             * Example: armed at 10000, a press at 11500 is 1500 ms later, inside 0..2000, so EXIT;
             * at 12001 it arms again. A clock that moved backwards gives a negative gap, so it
             * arms again rather than exits.
             */
            Action.EXIT else Action.ARM_EXIT
    }

    /**
     * Steps back from [current] to the nearest earlier history entry that is a
     * real page, passing over blank, "about:" and "data:" entries. Returns 0
     * when [current] is out of range or there is no such entry.
     */
    fun backSteps(urls: List<String>, current: Int): Int {
        // Index 0 has no earlier entry, and an index at or past the end counts as unknown; both
        // give 0 steps.
        if (current <= 0 || current >= urls.size) return 0
        var i = current - 1
        // Example: urls [a, about:blank, b] with current 2 skips index 1 and stops at 0, returning
        // 2 steps.
        while (i >= 0 && isBlank(urls[i])) i--
        return if (i >= 0) current - i else 0
    }

    /**
     * The prefix checks are case-sensitive, so "About:blank" counts as a real page.
     */
    private fun isBlank(u: String): Boolean =
        u.isBlank() || u.startsWith("about:") || u.startsWith("data:")

    /**
     * True when [openedIndex] is set and the current index is unknown or not
     * past it.
     */
    fun returnsToScreen(currentIndex: Int, openedIndex: Int): Boolean =
        openedIndex >= 0 && (currentIndex < 0 || currentIndex <= openedIndex)
}
