/*
 * Returns a tab updater that blanks the URL, sets the title to New Tab and clears loading.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal fun newTabReset() = { t: BrowserTab -> t.copy(url = "", title = "New Tab", isLoading = false) }
