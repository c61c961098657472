/*
 * Dismisses the pending move prompt by setting the shared moveAsk state to null.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class ClearMoveAskAction(
    private val moveAsk: MutableState<List<String>?>,
) : () -> Unit {
    override fun invoke() {
        moveAsk.value = null
    }
}
