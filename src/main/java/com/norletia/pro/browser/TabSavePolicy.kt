package com.norletia.pro.browser

/**
 * Single source of truth for whether the current process may persist tab-related state.
 */
object TabSavePolicy {
    /**
     * True iff it is safe to write the stored tab list.
     *
     * @param tabsRestored true once the tab list has been restored.
     */
    fun maySave(tabsRestored: Boolean): Boolean = tabsRestored
}
