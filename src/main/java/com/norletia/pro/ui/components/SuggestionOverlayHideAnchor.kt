package com.norletia.pro.ui.components

/** Hides the anchored suggestions for the rest of the session. */
internal object SuggestionOverlayHideAnchor : () -> Unit {
    /**
     * It is stateless, so one shared object serves as the callback.
     */
    override fun invoke() {
        SuggestAnchor.hiddenForSession = true
    }
}
