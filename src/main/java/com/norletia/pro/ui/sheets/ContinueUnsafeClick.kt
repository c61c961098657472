package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.proceedAnyway

internal class ContinueUnsafeClick(
    private val vm: BrowserViewModel,
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared first, so it is already reset even if proceedAnyway throws.
        confirm.value = false
        vm.proceedAnyway()
    }
}
