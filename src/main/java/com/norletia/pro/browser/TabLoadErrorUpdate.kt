package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

/** Marks a tab as failed to load, keeping its old URL when the failing one is blank. */
internal class TabLoadErrorUpdate(
    private val url: String,
    private val kind: String,
    private val message: String,
) : (BrowserTab) -> BrowserTab {
    /**
     * A blank failing URL keeps the tab's previous address. Loading always stops here.
     */
    override fun invoke(it: BrowserTab): BrowserTab = it.copy(
        url = if (url.isBlank()) it.url else url,
        isLoading = false,
        errorKind = kind,
        errorMessage = message,
    )
}
