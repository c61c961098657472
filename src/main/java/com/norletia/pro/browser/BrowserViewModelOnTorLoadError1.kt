/*
 * Ends loading after a load error and sets the URL, keeping the tab's old URL when the new one is
 * blank.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal class BrowserViewModelOnTorLoadError1(
  private val url: String,
) : (com.norletia.pro.data.model.BrowserTab) -> com.norletia.pro.data.model.BrowserTab {
  override fun invoke(it: BrowserTab): BrowserTab = it.copy(isLoading = false, url = url.ifBlank { it.url })
}
