/*
 * Resets the shared drag offset to zero; the detector passes it as the drag-cancel handler.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

internal class QueueSheetResetDragEnd(private val drag: MutableState<Float>) : () -> Unit {
    override fun invoke() {
        drag.value = 0f
    }
}
