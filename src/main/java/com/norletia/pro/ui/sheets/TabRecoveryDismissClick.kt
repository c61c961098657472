/*
 * A click handler that dismisses by setting confirm to false, the same effect as ConfirmNoClick.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState

internal class TabRecoveryDismissClick(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirm.value = false }
}
