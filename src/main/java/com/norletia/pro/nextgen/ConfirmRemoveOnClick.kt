/*
 * A no-argument click callback that sets the shared confirmRemove state to true.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

private class ConfirmRemoveOnClick(
    private val confirmRemove: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        confirmRemove.value = true
    }
}
