package com.norletia.pro.media

object PipQuiet {

    // Capture is refused only for the tab currently floating in PiP.
    fun captureAllowed(floatingTab: String, tabId: String): Boolean =
        floatingTab.isBlank() || floatingTab != tabId

    // True when this tab is the one hidden while media3 plays it.
    fun hiddenUnderMedia3(media3HiddenTab: String, tabId: String): Boolean =
        media3HiddenTab.isNotBlank() && media3HiddenTab == tabId

    /**
     * Unlike capture, overlays are blocked during PiP regardless of which tab floats.
     */
    fun overlaysAllowed(inPip: Boolean): Boolean = !inPip
}
