/*
 * Tab update that replaces only the title, keeping the tab's other fields as they were.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal class BrowserViewModelOnTitle1(
  private val title: String,
) : (com.norletia.pro.data.model.BrowserTab) -> com.norletia.pro.data.model.BrowserTab {
  override fun invoke(it: BrowserTab): BrowserTab = it.copy(title = title)
}
