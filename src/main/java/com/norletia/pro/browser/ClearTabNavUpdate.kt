/*
 * Tab update that disables back and forward navigation while leaving the loading flag untouched.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal object ClearTabNavUpdate : (com.norletia.pro.data.model.BrowserTab) -> com.norletia.pro.data.model.BrowserTab {
  override fun invoke(it: BrowserTab): BrowserTab = it.copy(canGoBack = false, canGoForward = false)
}
