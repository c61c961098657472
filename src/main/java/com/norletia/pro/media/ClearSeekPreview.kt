/*
 * No-argument callback that ends any drag mode and clears the seek preview to -1, the value
 * meaning no pending seek.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ClearSeekPreview(
    private val dragMode: MutableState<DragMode>,
    private val seekPreviewMs: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        dragMode.value = DragMode.NONE
        seekPreviewMs.longValue = -1L
    }
}
