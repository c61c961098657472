/*
 * Fills a lazy list for choosing an engine under one parent. The parent itself always comes first
 * as a fixed item. Its children follow, narrowed by the current filter text, and picking a child
 * selects it and closes the picker.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norletia.pro.data.model.SearchEngine
import com.norletia.pro.data.model.SearchEngines

internal class EnginePickerLazyContent(
    private val parentId: String,
    private val selectedId: String,
    private val parent: SearchEngine,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val filter: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(key = "parent_main") {
            DefaultEngineItem(selectedId, parent, onSelect, onDismiss)()
        }
        var kids = SearchEngines.childrenOf(parentId)
        // The match ignores case and checks both name and id, so a blank filter keeps every child.
        if (filter.value.isNotBlank()) kids = kids.filter { k ->
            k.name.contains(filter.value, true) || k.id.contains(filter.value, true)
        }
        lazyColumn.items(
            kids,
            key = { it.id },
        ) { c ->
            EngineRow(c, selectedId == c.id, remember(onSelect, c, onDismiss) { { onSelect(c.id); onDismiss() } })
        }
    }
}
