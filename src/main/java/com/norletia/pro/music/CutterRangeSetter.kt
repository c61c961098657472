/*
 * Stores the chosen range in shared state; elsewhere it is used as fractions of the track
 * duration.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

private class CutterRangeSetter(private val range: MutableState<ClosedFloatingPointRange<Float>>) : (ClosedFloatingPointRange<Float>) -> Unit {
    override fun invoke(p1: ClosedFloatingPointRange<Float>) {
        range.value = p1
    }
}
