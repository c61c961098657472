/*
 * Flips one key in the draft selection, using the checked flag captured at construction rather
 * than reading the set.
 */
package com.norletia.pro.search

import androidx.compose.runtime.MutableState

internal class ToggleJobFilter(
    private val checked: Boolean,
    private val key: String,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value =
            if (checked) {
                selected.value - key
            } else {
                selected.value + key
            }
    }
}
