/*
 * Sets overflow to false, undoing ShowOverflowAction, which sets it to true.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class HideOverflowAction(
    private val overflow: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        overflow.value = false
    }
}
