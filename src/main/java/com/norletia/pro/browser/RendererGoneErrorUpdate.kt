/*
 * Ends loading and records a crash error whose message depends on whether the renderer crashed or
 * was stopped to free memory.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal class RendererGoneErrorUpdate(
  private val crashed: Boolean,
) : (com.norletia.pro.data.model.BrowserTab) -> com.norletia.pro.data.model.BrowserTab {
  override fun invoke(it: BrowserTab): BrowserTab = it.copy(
    isLoading = false, errorKind = "crash",
    errorMessage = if (crashed) "The page's renderer crashed." else "The page was stopped to free memory.",
  )
}
