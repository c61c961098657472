/*
 * Dismisses the reset confirmation, then wipes personalization through the view model.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.resetPersonalization

private class ResetPersonalization(
    private val vm: BrowserViewModel,
    private val confirmReset: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared first, so the dialog closes even if the reset call throws.
        confirmReset.value = false
        vm.resetPersonalization()
    }
}
