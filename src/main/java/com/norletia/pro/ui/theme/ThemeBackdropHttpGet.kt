package com.norletia.pro.ui.theme

/** Adapts [ThemeBackdrops.httpGet] to the fetch shape the repository consumes. */
private class ThemeBackdropHttpGet(private val receiver: ThemeBackdrops) : (String) -> ThemeBackdrops.Http {
    /**
     * Forwards the URL unchanged, so any exception from httpGet reaches the caller.
     */
    override fun invoke(url: String): ThemeBackdrops.Http {
        return receiver.httpGet(url)
    }
}
