/*
 * Returns a tab updater that clears only the error kind and message.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal fun pageReset() = { t: BrowserTab -> t.copy(errorKind = null, errorMessage = null) }
