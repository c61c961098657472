/*
 * Applies a chosen filter label and closes the menu in one step; FilterMenuContent creates one per
 * label.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class SelectFilterAction(
    private val label: String,
    private val filter: MutableState<String>,
    private val filterOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        filter.value = label
        filterOpen.value = false
    }
}
