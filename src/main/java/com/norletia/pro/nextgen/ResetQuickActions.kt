package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

/** Restores the default order with nothing hidden and saves it. */
internal class ResetQuickActions(
    private val order: MutableState<List<QuickAction>>,
    private val hidden: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Enum declaration order is the default; both states are replaced before the single save.
        order.value = QuickAction.entries.toList()
        hidden.value = emptySet()
        NextGen.updateQuick(order.value, hidden.value)
    }
}
