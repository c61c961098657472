package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

/**
 * The input tab is left as is; only the returned copy has its error cleared.
 */
internal object RetryTabCopier : (BrowserTab) -> BrowserTab {
    override fun invoke(p1: BrowserTab): BrowserTab {
        // Keeps everything but clears the last two fields
        return p1.copy(errorKind = null, errorMessage = null)
    }
}
