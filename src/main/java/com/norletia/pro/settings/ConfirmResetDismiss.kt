/*
 * Closes the reset confirmation by setting the shared confirmReset flag to false.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

private class ConfirmResetDismiss(
    private val confirmReset: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmReset.value = false
    }
}
