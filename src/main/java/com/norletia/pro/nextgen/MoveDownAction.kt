package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

/** Moves the action one place down and saves the new order. */
internal class MoveDownAction(
    private val action: QuickAction,
    private val order: MutableState<List<QuickAction>>,
    private val hidden: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // An offset of +1 means toward the end; saving reads the order just assigned.
        order.value = QuickAction.move(order.value, action, 1)
        NextGen.updateQuick(order.value, hidden.value)
    }
}
