/*
 * Flips the shared grid-view flag between true and false each time the callback runs.
 */
package com.norletia.pro.filedrop

import androidx.compose.runtime.MutableState

internal class GridToggle(private val gridState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        gridState.value = !gridState.value
    }
}
