/*
 * A shape is committed from a finished drag. The shape type, colour and size are read only at drag
 * end. The start and end offsets are mapped into bitmap pixels and drawn onto a mutable copy of
 * source.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Ve shape tu diem dau den diem cuoi cua drag len ban sao bitmap, commit,
 * roi xoa drag preview.
 */
internal class StudioShapeDragEnd(
    private val shapeDragState: MutableState<Pair<Offset, Offset>?>,
    private val source: Bitmap,
    private val activity: ImageEditorActivity,
    private val shapeState: MutableState<String>,
    private val fit: RectF,
    private val colorState: MutableState<Int>,
    private val sizeState: MutableFloatState,
) : Function0<Unit> {
    override fun invoke() {
        // If no drag pair was recorded, nothing is drawn, but the state is still cleared below.
        ImageEditorActivity.readShapeDrag(shapeDragState)?.let { (a, e) ->
            val b = source.copy(Bitmap.Config.ARGB_8888, true)
            // Size is passed unscaled here, unlike in StudioDrawMove, which multiplies it by the
            // bitmap-to-fit scale.
            Ops.shape(b, ImageEditorActivity.readShape(shapeState),
                ImageEditorActivity.mapToBitmap(fit, source, a), ImageEditorActivity.mapToBitmap(fit, source, e),
                ImageEditorActivity.readColor(colorState), ImageEditorActivity.readSize(sizeState))
            activity.commit(b)
        }
        // Clearing the pair ends the preview even when nothing was committed.
        ImageEditorActivity.writeShapeDrag(shapeDragState, null)
    }
}
