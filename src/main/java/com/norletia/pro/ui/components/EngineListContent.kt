/*
 * Fills a lazy list from the sectioned engine lists. Each non-empty section adds a header item
 * and, unless it is collapsed, one item per engine drawn by EngineItemContent. Header keys include
 * the current sort mode. Item keys come from EngineItemKey, built from the tag and the sort mode.
 */
package com.norletia.pro.ui.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.norletia.pro.data.model.SearchEngine

internal class EngineListContent(
    private val sections: State<List<Pair<String, List<SearchEngine>>>>,
    private val collapsed: MutableState<Set<String>>,
    private val filter: MutableState<String>,
    private val sortMode: MutableState<String>,
    private val sp: SharedPreferences,
    private val selectedId: String,
    private val expanded: MutableState<Set<String>>,
    private val ctx: Context,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val blurb: MutableState<SearchEngine?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        for ((tag, engines) in sections.value) {
            // Empty sections add neither a header nor any items.
            if (engines.isEmpty()) continue
            // Sections only stay collapsed while no filter text is entered.
            val isCollapsed = tag in collapsed.value
                    && filter.value.isBlank()
            // For example, sort mode "name" and tag "A" give the key hdr_name_A.
            scope.item(key = "hdr_${sortMode.value}_$tag") {
                EngineSectionHeaderItem(tag, sp, collapsed, engines, isCollapsed)(this)
            }
            if (!isCollapsed) {
                // One content object is shared by every index in this section.
                val itemContent = EngineItemContent(engines, selectedId, expanded, ctx, onSelect, onDismiss, blurb)
                scope.items(engines.size, key = KeyedEngineAt(EngineItemKey(tag, sortMode), engines)) { index ->
                    itemContent(index)
                }
            }
        }
    }
}
