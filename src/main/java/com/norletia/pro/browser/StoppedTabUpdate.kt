/*
 * Returns a tab updater that marks loading stopped and sets progress to 100.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal fun stoppedTabUpdate() = { t: BrowserTab -> t.copy(isLoading = false, progress = 100) }
