/*
 * Commits the choice of one engine: it clears any shown blurb, records the use, reports the id and
 * dismisses the picker.
 */
package com.norletia.pro.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.data.model.EngineRanking
import com.norletia.pro.data.model.SearchEngine

private class EnginePickerSelectAction(
    private val ctx: Context,
    private val engine: SearchEngine,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val blurb: MutableState<SearchEngine?>,
) : () -> Unit {
    override fun invoke() {
        // The blurb is cleared before onDismiss, so it is not left set when the picker closes.
        blurb.value = null; EngineRanking.recordUse(ctx, engine.id); onSelect(engine.id); onDismiss()
    }
}
