/*
 * Fills a lazy list with one suggestion row per item, each keyed by the string at the same index
 * in keys.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import com.norletia.pro.search.Suggest

internal class SuggestionPopupLazyColumn(
    private val list: List<Suggest.Item>,
    private val keys: List<String>,
    private val typed: String,
    private val incognito: Boolean,
    private val onPick: (Suggest.Item) -> Unit,
    private val onInsert: (Suggest.Item) -> Unit,
    private val onRemove: (Suggest.Item) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // One renderer is shared by every item, so rows differ only by index.
        val row = SuggestionOverlayRowItem(list, typed, incognito, onPick, onInsert, onRemove)
        // keys needs at least list.size entries, or the key lookup throws.
        scope.items(
                count = list.size,
                key = SuggestionOverlayKeyLookup(keys)) { index -> row.Content(index) }
    }
}
