/*
 * Raises the shared counter by one per call, so each call writes a new value. Int overflow wraps.
 */
package com.norletia.pro.aviando

import androidx.compose.runtime.MutableIntState

internal class PcFilesTickIncrementAgain(
    private val tickState: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        val current = tickState.intValue
        tickState.intValue = current + 1
    }
}
