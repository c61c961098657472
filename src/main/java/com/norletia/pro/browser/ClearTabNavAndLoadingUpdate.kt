/*
 * Tab update that disables back and forward navigation and marks the tab as no longer loading.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal object ClearTabNavAndLoadingUpdate : (com.norletia.pro.data.model.BrowserTab) -> com.norletia.pro.data.model.BrowserTab {
  override fun invoke(it: BrowserTab): BrowserTab = it.copy(canGoBack = false, canGoForward = false, isLoading = false)
}
