package com.norletia.pro.browser

internal fun pushOcrOverlay(model: BrowserViewModel, tabId: String, payload: String) {
    // payload is spliced in as a JS expression; a missing view, missing hook or thrown error is
    // ignored.
    try { model.webViews.peek(tabId)?.evaluateJavascript("window.__avOcrOverlay&&window.__avOcrOverlay($payload);", null) } catch (_: Throwable) {}
}

/** Text found in the page's images goes back to the page as a caption overlay. */
internal fun sendOcrCaptions(model: BrowserViewModel, tabId: String, json: String) = pushOcrOverlay(model, tabId, json)
