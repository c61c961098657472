package com.norletia.pro.search

import androidx.compose.runtime.MutableState

internal class ToggleJobFilterChange(
    private val checked: Boolean,
    private val key: String,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    // The new checked value is ignored; the toggle is driven by the captured state.
    override fun invoke(newChecked: Boolean) {
        // Mirrors ToggleJobFilter so both callbacks flip the same key the same way.
        selected.value =
            if (checked) {
                selected.value - key
            } else {
                selected.value + key
            }
    }
}
