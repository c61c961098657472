/*
 * Returns a copy of a tab with its error kind and message cleared.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

private object GoBackTabReset : (BrowserTab) -> BrowserTab {
    override fun invoke(it: BrowserTab): BrowserTab = it.copy(errorKind = null, errorMessage = null)
}
