/*
 * Reports an offline save: a non-null page shows its formatted size and where to find it, and null
 * shows a failure message.
 */
package com.norletia.pro.browser

import com.norletia.pro.saved.SavedPage
import com.norletia.pro.saved.SavedPagesIndex

/**
 * Toasts the result of saving a page offline.
 */
internal class WebArchiveSavedToast(
    private val model: BrowserViewModel,
    private val page: SavedPage?,
) {
    operator fun invoke() {
        model.toast(
            if (page != null) "Saved offline (${SavedPagesIndex.formatSize(page.sizeBytes)}) — Menu › Saved pages"
            else "Could not save this page",
        )
    }
}
