package com.norletia.pro.browser

// The page script runner the NextGen panels call, done through the tab WebView engine.

/**
 * Runs [js] in the active tab's page; [cb] gets its result as plain text ("" when the script gives
 * nothing or the tab has no page).
 */
fun BrowserViewModel.evalInActiveTab(js: String, cb: (String) -> Unit) {
    if (!webViews.evalIn(activeTabId, js) { cb(TabWebViewManager.decodeJsString(it)) }) cb("")
}
