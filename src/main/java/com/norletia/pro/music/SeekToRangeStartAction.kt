/*
 * Seeks to the range start as a fraction of dur; for example, 0.25 of 200000 gives 50000.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

private class SeekToRangeStartAction(
    private val dur: Long,
    private val range: MutableState<ClosedFloatingPointRange<Float>>,
) : () -> Unit {
    override fun invoke() {
        MusicEngine.seekTo((dur.toFloat() * range.value.start).toLong())
    }
}
