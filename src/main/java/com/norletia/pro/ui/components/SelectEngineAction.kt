/*
 * On tap, records the engine's use through EngineRanking, passes its id to onSelect, and then
 * calls onDismiss.
 */
package com.norletia.pro.ui.components

import android.content.Context

import com.norletia.pro.data.model.EngineRanking
import com.norletia.pro.data.model.SearchEngine


internal class SelectEngineAction(
    private val ctx: Context,
    private val eng: SearchEngine,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        EngineRanking.recordUse(ctx, eng.id)
        onSelect(eng.id)
        // Dismissal runs last, after the ranking and the selection callback have both received the
        // id.
        onDismiss()
    }

}
