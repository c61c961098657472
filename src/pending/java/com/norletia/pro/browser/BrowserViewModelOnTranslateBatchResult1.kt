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
