/*
 * A click handler that accepts a confirmation by setting confirm to true.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState

private class ConfirmYesClick(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirm.value = true }
}
