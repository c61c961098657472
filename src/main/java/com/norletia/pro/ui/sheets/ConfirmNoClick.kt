/*
 * A click handler that answers a confirmation by setting confirm to false.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState

private class ConfirmNoClick(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirm.value = false }
}
