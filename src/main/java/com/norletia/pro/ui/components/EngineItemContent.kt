/*
 * Draws the row at one index of items and, when that engine's id is in the shared expanded set, an
 * indented column of its child rows below it. Children are looked up through
 * SearchEngines.childrenOf. The expand toggle is only offered when that lookup returns children.
 * Long presses on the parent or on a child hand that engine to the shared blurb state.
 */
package com.norletia.pro.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletia.pro.data.model.SearchEngine
import com.norletia.pro.data.model.SearchEngines

class EngineItemContent(
    private val items: List<SearchEngine>,
    private val selectedId: String,
    private val expanded: MutableState<Set<String>>,
    private val ctx: Context,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val blurb: MutableState<SearchEngine?>,
) {
    @Composable
    operator fun invoke(index: Int) {
        // index must lie within items; an out-of-range index throws.
        val eng: SearchEngine = items[index]
        val childCount = SearchEngines.childrenOf(eng.id).size
        // A parent row counts as selected when one of its children is the selected engine.
        val isSelectedOrParent = selectedId == eng.id || SearchEngines.childrenOf(eng.id).any { it.id == selectedId }
        // Null when there are no children, so EngineRow receives no toggle handler for childless
        // engines.
        val onToggleExpand = if (childCount > 0) remember(eng) { ToggleEngineExpandedAction(eng, expanded) } else null
        val isExpanded = eng.id in expanded.value
        // Built anew on every recomposition, unlike the remembered handlers around it.
        val onSelectWithChildren = SelectEngineAction(ctx, eng, onSelect, onDismiss)
        val onLongPressBlurb = remember(eng) { ShowEngineBlurb(eng, blurb) }
        EngineRow(
            eng,
            isSelectedOrParent,
            onSelectWithChildren,
            null,
            onLongPressBlurb,
            onToggleExpand,
            isExpanded,
        )
        if (isExpanded) {
            // Indents child rows by 28 dp relative to their parent row.
            Column(Modifier.padding(start = 28.dp)) {
                for (child in SearchEngines.childrenOf(eng.id)) {
                    EngineRow(
                        child,
                        selectedId == child.id,
                        SelectCandidateAction(ctx, child, onSelect, onDismiss),
                        onLongClick = remember(child) { ShowCandidateBlurb(child, blurb) },
                    )
                }
            }
        }
    }
}
