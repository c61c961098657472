/*
 * Drag handler that consumes each change and applies NxtKb.dragScale, computed from the current
 * scale, the drag delta and basePx, passing false to setHeightScale.
 */
package com.norletia.pro.keyboard

import android.content.Context
import androidx.compose.ui.input.pointer.PointerInputChange

internal class ScaleDragHandler(private val ctx: Context, private val basePx: Float) : (PointerInputChange, Float) -> Unit {
    override fun invoke(ch: PointerInputChange, d: Float) {
        ch.consume(); NxtKb.setHeightScale(ctx, NxtKb.dragScale(NxtKb.heightScale, d, basePx), false)
    }
}
