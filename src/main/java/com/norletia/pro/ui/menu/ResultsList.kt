/*
 * Fills a lazy list with one ResultRow per search result, or with a single dash placeholder when
 * there are none.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.norletia.pro.browser.BrowserViewModel

/** Список результатов поиска; при пустом списке — заглушка. */
internal class ResultsList(
    private val results: List<Triple<ImageVector, String, () -> Unit>>,
    private val query: MutableState<String>,
    private val ctxU: Application,
    private val recent: MutableState<List<String>>,
    private val vm: BrowserViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(l: LazyListScope) {
        // Each item builds a fresh ResultRow over the whole list and calls it with the item scope
        // and index.
        l.items(results.size, itemContent = { ResultRow(results, query, ctxU, recent, vm)(this, it) })
        // With no results, items(0) adds nothing, so the placeholder is the only entry.
        if (results.isEmpty()) {
            l.item { Text("—", color = Color(0xFF9AA0A6)) }
        }
    }
}
