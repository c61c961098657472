/*
 * Returns a tab updater that marks a load finished at u and clears any error.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal fun commitUrlTab(u: String) = { t: BrowserTab -> t.copy(url = u, isLoading = false, progress = 100, errorKind = null, errorMessage = null) }
