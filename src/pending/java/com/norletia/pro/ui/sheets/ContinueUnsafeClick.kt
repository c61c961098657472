package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel

private class ContinueUnsafeClick(
    private val vm: BrowserViewModel,
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared first, so it is already reset even if continueUnsafe throws.
        confirm.value = false
        vm.continueUnsafe()
    }
}
