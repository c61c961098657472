/*
 * Confirms the step editor. It builds a step from the current turn, act, tg, v and d values
 * through HabitSteps.fromEdit, based on s, then passes the result to onSet.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class StepEditorConfirmAction(
    private val s: HabitFlow.Step,
    private val onSet: (HabitFlow.Step) -> Unit,
    private val turn: MutableState<String>,
    private val act: MutableState<String>,
    private val tg: MutableState<String>,
    private val v: MutableState<String>,
    private val d: MutableState<String>,
    private val rm: MutableState<String>
) : () -> Unit {

    override operator fun invoke() {
        val built =
            HabitSteps.fromEdit(HabitSteps.Edit(turn.value, act.value, tg.value, v.value, d.value), s)
        // Only click and fill steps take the rm value
        val final = if (built.kind == "click" || built.kind == "fill") built.copy(rm = rm.value) else built
        // For any other kind, rm.value is ignored and the step goes to onSet as fromEdit built it.
        onSet(final)
    }
}
