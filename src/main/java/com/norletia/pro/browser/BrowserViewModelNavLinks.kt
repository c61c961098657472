package com.norletia.pro.browser


// Members the navigation host calls that work through the tab engine (webViews).

/** The active page's visible text, handed to [cb] (empty when no page is open). */
fun BrowserViewModel.activePageText(cb: (String) -> Unit) {
    val id = _state.value.activeTabId
    if (_state.value.showHome || !webViews.evalIn(id, "(document.body && document.body.innerText) || ''") { raw ->
            cb(TabWebViewManager.decodeJsString(raw))
        }) cb("")
}

/** Frees the WebViews of every tab but the active one; their pages reload when opened again. */
fun BrowserViewModel.sleepInactiveTabs() {
    val active = _state.value.activeTabId
    webViews.liveTabIds().filter { it != active }.forEach { id ->
        webViews.snapshot(id)
        webViews.destroy(id)
    }
}
