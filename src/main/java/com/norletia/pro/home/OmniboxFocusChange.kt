package com.norletia.pro.home

import com.norletia.pro.browser.clearSuggestions
import com.norletia.pro.browser.onOmniboxFocus
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.components.SuggestAnchor

/** Handles omnibox focus gain/loss: refreshes suggestions on focus, clears them on blur. */
internal class OmniboxFocusChange(
    private val vm: BrowserViewModel,
    private val focusedState: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(f: FocusState) {
        // Read before overwriting, so the false-to-true focus edge can be detected below.
        val wasFocused = focusedState.value
        focusedState.value = f.isFocused
        // SuggestAnchor gets the same focus flag as focusedState, every call.
        SuggestAnchor.focused = f.isFocused
        // Load suggestions only on a false→true focus edge; clear them on blur.
        if (f.isFocused && !wasFocused) vm.onOmniboxFocus() else if (!f.isFocused) vm.clearSuggestions()
    }
}
