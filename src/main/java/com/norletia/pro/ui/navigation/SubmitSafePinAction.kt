/*
 * Submits the PIN held in a shared MutableState through the view model, both as a click callback
 * and as a keyboard action.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.submitSafePin

/** Submit the entered safe PIN (lambda-hoist). */
class SubmitSafePinAction(private val vm: BrowserViewModel, private val pinState: MutableState<String>) : () -> Unit, (KeyboardActionScope) -> Unit {
    override fun invoke() = vm.submitSafePin(pinState.value)

    /**
     * Reads pinState at call time, so it submits whatever was typed last.
     */
    override fun invoke(scope: KeyboardActionScope) {
        vm.submitSafePin(pinState.value)
    }
}
