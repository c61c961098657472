/*
 * Dismiss callback that closes the clear confirmation by setting its flag to false.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

private class ClearConfirmDismiss(private val confirmClear: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmClear.value = false }
}
