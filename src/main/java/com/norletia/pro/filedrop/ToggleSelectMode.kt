/*
 * Turns selection mode on or off.
 */
package com.norletia.pro.filedrop

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class ToggleSelectMode(
    private val selectMode: androidx.compose.runtime.MutableState<Boolean>,
    private val sel: androidx.compose.runtime.MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
                selectMode.value = !selectMode.value
                // Leaving selection mode drops any selected keys, so none carry over the next time
                // it is entered.
                if (!selectMode.value) sel.value = emptyList()
            }
}
