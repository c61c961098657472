/*
 * Raises the tick counter by one per call, so 4 becomes 5.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableIntState

internal class IncrementTickAction(
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        tick.intValue = tick.intValue + 1
    }
}
