/*
 * Flips showSearch on each call, so two calls restore the original state.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class ToggleSearchAction(
    private val showSearch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSearch.value = !showSearch.value
    }
}
