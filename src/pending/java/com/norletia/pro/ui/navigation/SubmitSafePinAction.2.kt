package com.norletia.pro.ui.navigation

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel

/** نظام معالجة إدخال PIN. */
class SubmitSafePinAction(
    private val vm: BrowserViewModel,
    private val pinDelegate: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    /**
     * The PIN is read at press time, so the latest typed text is submitted.
     */
    override fun invoke(scope: KeyboardActionScope) {
        vm.submitSafePin(pinDelegate.value)
    }
}
