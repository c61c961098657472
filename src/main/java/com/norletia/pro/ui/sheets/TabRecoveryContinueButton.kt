/*
 * A composable that draws a TextButton labelled Continue. A fresh ContinueUnsafeClick is built on
 * every recomposition, and it acts on the vm and confirm given to this object's constructor.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.proceedAnyway

/**
 * This button's click clears confirm and then calls vm.proceedAnyway(), both through
 * ContinueUnsafeClick.
 */
private class TabRecoveryContinueButton(
    private val vm: BrowserViewModel,
    private val confirm: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = ContinueUnsafeClick(vm, confirm),
        ) { Text("Continue") }
    }
}
