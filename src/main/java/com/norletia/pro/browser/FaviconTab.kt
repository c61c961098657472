/*
 * Returns a tab updater that replaces only the favicon data with b.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal fun faviconTab(b: String) = { t: BrowserTab -> t.copy(faviconB64 = b) }
