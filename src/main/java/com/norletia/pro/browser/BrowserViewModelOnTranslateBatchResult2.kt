/*
 * Reports a failed translate batch. For the active tab only, it ends the translate phase and shows
 * an unreachable-service message with a retry button; other tabs are left untouched.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.update

private class BrowserViewModelOnTranslateBatchResult2(
  private val viewModel: BrowserViewModel,
  private val tabId: String,
) {
  fun run() {
    if (viewModel._state.value.activeTabId == tabId) viewModel._state.update {
      it.copy(
        trPhase = null,
        translateErrorMessage = "Translation service unreachable (check your connection).\nTap Retry.",
        showTranslateRetry = true,
      )
    }
  }
}

/** A translate batch for [tabId] failed. */
internal fun showTranslateError(model: BrowserViewModel, tabId: String) =
    BrowserViewModelOnTranslateBatchResult2(model, tabId).run()
