/*
 * A focus listener for the search field that copies the focus flag into both the local
 * searchFocused state and MenuSearch.focused.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class SoulMenuFocusChange(private val searchFocused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        this.searchFocused.value = it.isFocused
        MenuSearch.focused = it.isFocused
        // Gaining focus counts as typing activity, so typingAt is stamped; losing focus leaves it
        // unchanged.
        if (it.isFocused) {
            MenuSearch.typingAt = System.currentTimeMillis()
        }
    }
}
