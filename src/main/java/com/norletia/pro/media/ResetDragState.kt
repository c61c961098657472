/*
 * Offset callback that ignores its offset and returns all drag bookkeeping to idle: zero
 * accumulated deltas, no drag mode, chrome shown, and the seek, volume and brightness markers set
 * to -1.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ResetDragState(
    private val accumDx: MutableFloatState,
    private val accumDy: MutableFloatState,
    private val seekPreviewMs: MutableLongState,
    private val seekBaseMs: MutableLongState,
    private val volStart: MutableIntState,
    private val brightStart: MutableFloatState,
    private val dragMode: MutableState<DragMode>,
    private val chromeVisible: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(p1: Offset) {
        accumDx.floatValue = 0f
        accumDy.floatValue = 0f
        // -1 is the unset marker; SeekOnDragEnd only seeks when the preview is 0 or more.
        seekPreviewMs.longValue = -1L
        seekBaseMs.longValue = -1L
        volStart.intValue = -1
        brightStart.floatValue = -1f
        dragMode.value = DragMode.NONE
        chromeVisible.value = true
    }
}
