/*
 * On tap, records the candidate's use through EngineRanking, passes its id to onSelect, and then
 * calls onDismiss, always in that order.
 */
package com.norletia.pro.ui.components

import android.content.Context

import com.norletia.pro.data.model.EngineRanking
import com.norletia.pro.data.model.SearchEngine


internal class SelectCandidateAction(
    private val ctx: Context,
    private val c: SearchEngine,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        EngineRanking.recordUse(ctx, c.id)
        onSelect(c.id)
        onDismiss()
    }

}
