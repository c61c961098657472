package com.norletia.pro.settings

import androidx.compose.foundation.layout.ColumnScope
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.addTranslateBlacklist
import java.net.URI

private class BlacklistAction(
  private val scope: ColumnScope,
  private val vm: BrowserViewModel,
  private val state: BrowserUiState,
) : () -> Unit {
  override fun invoke() {
    // Host of the active tab, or empty when there is none or the URL can't be parsed.
    val host =
      state.tabs.firstOrNull { it.id == state.activeTabId }?.url.orEmpty().let {
        // URI throws on malformed input and gives a null host for host-less URLs; both become
        // empty.
        runCatching { URI(it).host }.getOrNull().orEmpty()
      }
    // A blank host, e.g. with no active tab, gives a toast.
    if (host.isNotBlank()) vm.addTranslateBlacklist(host)
    else vm.toast("Open a site first to blacklist it")
  }
}
