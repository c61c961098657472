/*
 * Dismisses the close-all confirmation by clearing confirmCloseAll, leaving tabs and the overflow
 * menu untouched.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

class TabSwitcherDismissConfirm(private val confirmCloseAll: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmCloseAll.value = false
    }
}
