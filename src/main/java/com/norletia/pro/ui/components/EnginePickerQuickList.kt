/*
 * Adds the quick-pick engines as rows of a lazy list. A tap records the use with EngineRanking,
 * passes the id to onSelect and then dismisses the picker. A long press puts that engine into the
 * blurb state instead.
 */
package com.norletia.pro.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norletia.pro.data.model.EngineRanking
import com.norletia.pro.data.model.SearchEngine

internal class EnginePickerQuickList(
    private val quick: List<SearchEngine>,
    private val selectedId: String,
    private val ctx: Context,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val blurb: MutableState<SearchEngine?>,
) : (LazyListScope) -> Unit {
    // Quick-pick rows get a "q_" key prefix to keep them apart from the full list's keys
    override fun invoke(lazyColumn: LazyListScope) {
        // remember(e) keeps each row's long-press lambda across recompositions and rebuilds it
        // only when the engine changes, while onClick is rebuilt on every pass.
        lazyColumn.items(quick, key = { "q_${it.id}" }) { e -> val selected = selectedId == e.id; val onClick = { EngineRanking.recordUse(ctx, e.id); onSelect(e.id); onDismiss() }; val onLongClick = remember(e) { { blurb.value = e } }; EngineRow(e, selected, onClick, onLongClick = onLongClick) }
    }
}
