/*
 * Tab update before a retry: marks the tab as loading and clears both the error kind and the
 * message.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal object RetryTabLoadingUpdate : (com.norletia.pro.data.model.BrowserTab) -> com.norletia.pro.data.model.BrowserTab {
  override fun invoke(it: BrowserTab): BrowserTab = it.copy(isLoading = true, errorKind = null, errorMessage = null)
}
