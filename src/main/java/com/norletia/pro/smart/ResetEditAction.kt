package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

/** Clear the step being edited. */
private class ResetEditAction(private val edit: MutableState<Int>) : () -> Unit {
    /**
     * -1 matches no step index, so no card is in edit mode.
     */
    override fun invoke() {
        edit.value = -1
    }
}
