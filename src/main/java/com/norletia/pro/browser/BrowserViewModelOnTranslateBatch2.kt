/*
 * Pushes one translated batch into a tab's page and adds it to that tab's running progress. Only
 * for the active tab does it also clear any translate error and show a progress status.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class BrowserViewModelOnTranslateBatch2(
  private val viewModel: BrowserViewModel,
  private val tabId: String,
  private val payload: String,
  private val done: Int,
  private val total: Int,
  private val lang: String,
) {
  fun run() {
        // A missing page or a failing script is swallowed, so progress is still counted.
        runCatching {
            val wv = viewModel.webViews.peek(tabId)
            wv?.evaluateJavascript("window.__avTrApply&&window.__avTrApply(" + JSONObject.quote(payload) + ");", null)
        }
        val p = viewModel.trProgress.getOrPut(tabId) { intArrayOf(0, 0) }
        // The total never drops below the done count. For example, batches (30, total 100) then
        // (80, total 100) read 110 / 110.
        p[0] += done; p[1] = maxOf(p[1], maxOf(total, p[0]))
        if (viewModel._state.value.activeTabId == tabId) {
            viewModel._state.update {
                it.copy(translatedTabId = tabId, translateErrorMessage = "", showTranslateRetry = false)
            }
            viewModel.softStatus("Translated ${p[0]} / ${p[1]} text items → $lang · tap Translate ▸ Show original to undo")
        }
  }
}

/** A translated batch for [tabId] goes into its page and the progress line. */
internal fun publishTranslateBatch(model: BrowserViewModel, tabId: String, json: String, done: Int, total: Int, lang: String) =
    BrowserViewModelOnTranslateBatch2(model, tabId, json, done, total, lang).run()
