package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

/**
 * Switch callback: checked means visible, so the action's name leaves the
 * hidden set; unchecked adds it. The result is saved right away.
 */
internal class ToggleHiddenAction(
    private val action: QuickAction,
    private val hidden: MutableState<Set<String>>,
    private val order: MutableState<List<QuickAction>>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Set arithmetic makes repeats harmless: removing an absent name or adding a present one
        // leaves the set unchanged.
        hidden.value = if (it) hidden.value - action.name else hidden.value + action.name
        NextGen.updateQuick(order.value, hidden.value)
    }
}
