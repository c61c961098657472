/*
 * Adds one to the shared counter on each call. Past Int.MAX_VALUE the value wraps to negative.
 */
package com.norletia.pro.aviando

import androidx.compose.runtime.MutableIntState

internal class PcFilesTickIncrement(
    private val tickState: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        val current = tickState.intValue
        tickState.intValue = current + 1
    }
}
