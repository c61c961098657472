/*
 * Returns a copy of the tab with its load-error kind and message cleared.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

/** Clears a tab's load-error state. */
internal object TabResetMapper : (BrowserTab) -> BrowserTab {
    override fun invoke(it: BrowserTab): BrowserTab = it.copy(
        errorKind = null,
        errorMessage = null,
    )
}
