/*
 * Sets overflow to true; HideOverflowAction clears it back to false.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class ShowOverflowAction(
    private val overflow: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        overflow.value = true
    }
}
