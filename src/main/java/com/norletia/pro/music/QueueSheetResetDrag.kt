/*
 * Resets the shared drag offset to zero; the detector runs it when a drag ends.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

internal class QueueSheetResetDrag(private val drag: MutableState<Float>) : () -> Unit {
    override fun invoke() {
        drag.value = 0f
    }
}
