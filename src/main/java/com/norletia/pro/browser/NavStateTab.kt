/*
 * Returns a tab updater that copies in whether the tab can go back and forward.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal fun navStateTab(b: Boolean, f: Boolean) = { t: BrowserTab -> t.copy(canGoBack = b, canGoForward = f) }
