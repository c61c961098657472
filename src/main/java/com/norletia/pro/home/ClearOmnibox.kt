/*
 * Resets the omnibox in one call by emptying the local field value and the view-model address,
 * then dropping the suggestion list.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.clearSuggestions
import com.norletia.pro.browser.updateAddress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.norletia.pro.browser.BrowserViewModel

/** Clears the omnibox field + address + suggestions in one place. */
internal class ClearOmnibox(
    private val vm: BrowserViewModel,
    private val tfvState: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        tfvState.value = TextFieldValue("")
        vm.updateAddress("")
        // Suggestions are cleared too, so no stale list stays on screen.
        vm.clearSuggestions()
    }
}
