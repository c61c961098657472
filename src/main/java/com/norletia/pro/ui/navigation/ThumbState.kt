/*
 * Updates a tab's thumbnail state, leaving it untouched for blank URLs, loading it when empty and
 * refreshing it from TabThumbs otherwise.
 */
package com.norletia.pro.ui.navigation

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.norletia.pro.browser.TabThumbs
import com.norletia.pro.data.model.BrowserTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<ImageBitmap?>.thumbState(
    tab: BrowserTab,
    thumbCtx: Context,
) {
    if (tab.url.isNotBlank() && value == null) {
        // The load runs on Dispatchers.IO so the caller's thread is not blocked.
        value = withContext(Dispatchers.IO) { loadTabThumb(thumbCtx, tab) }
    } else if (tab.url.isNotBlank()) {
        // A null cache result keeps the previous bitmap.
        TabThumbs.cached(tab.id)?.let { value = it.asImageBitmap() }
    }
}
