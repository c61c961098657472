/*
 * Clears filterOpen, the flag that OpenFilterAction sets and SelectFilterAction also clears.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class CloseFilterAction(
    private val filterOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        filterOpen.value = false
    }
}
