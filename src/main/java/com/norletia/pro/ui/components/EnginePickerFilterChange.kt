/*
 * Text-change callback that stores each new filter string directly into the shared state.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

private class EnginePickerFilterChange(
    private val filter: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        filter.value = text
    }
}
