package com.norletia.pro.browser

private class BrowserViewModelOnTranslateBatchResult1(
  private val viewModel: BrowserViewModel,
  private val tabId: String,
) {
  fun run() {
    // Reports rate limiting through onTranslateResult, but only for the active tab.
    if (viewModel._state.value.activeTabId == tabId) viewModel.onTranslateResult("""{"status":"rate_limit"}""")
  }
}

/** The translate service refused a batch for [tabId] as rate-limited. */
internal fun showRateLimited(model: BrowserViewModel, tabId: String) =
    BrowserViewModelOnTranslateBatchResult1(model, tabId).run()
