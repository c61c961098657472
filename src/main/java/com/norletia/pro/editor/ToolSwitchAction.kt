/*
 * Switches the active editing tool, applying pending adjustments first when leaving ADJUST or
 * FILTER, then clearing the session and blur-source bitmaps.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.norletia.pro.editor.ImageEditorActivity.Tool

internal class ToolSwitchAction(private val t: Tool, private val tool: MutableState<Tool>, private val bb: Bitmap?, private val activity: ImageEditorActivity, private val adj: MutableState<Ops.Adj>, private val session: MutableState<Bitmap?>, private val blurSrc: MutableState<Bitmap?>, private val drawMode: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Runs applyAdj while tool still holds the old value, so adjustments made under ADJUST or
        // FILTER are applied to bb before the tool changes.
        if (tool.value == Tool.ADJUST || tool.value == Tool.FILTER) applyAdj(bb, activity, adj)
        tool.value = t; session.value = null; blurSrc.value = null
        // BLUR selects "blur" and DRAW selects "brush"; any other tool keeps the current mode.
        drawMode.value = if (t == Tool.BLUR) "blur" else if (t == Tool.DRAW) "brush" else drawMode.value
    }
}
