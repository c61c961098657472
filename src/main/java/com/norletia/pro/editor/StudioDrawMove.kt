/*
 * Brush, blur and clone strokes are painted here one segment per drag event, straight onto the
 * activity's base bitmap. The segment starts at the anchor that StudioDrawStart placed in last and
 * ends at the current pointer. last then moves forward so the next event continues the line. The
 * paint is rebuilt on every event from the current tool, mode, colour, size, session buffer, blur
 * source, clone source and stroke start.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.norletia.pro.editor.ImageEditorActivity.Tool
import kotlin.jvm.internal.Ref

/**
 * Moi brush-move segment: tinh paint per tool, rasterise net-new line segment
 * on the base bitmap, bump version.
 */
internal class StudioDrawMove(
    private val last: Ref.ObjectRef<PointF?>,
    private val activity: ImageEditorActivity,
    private val source: Bitmap,
    private val fit: RectF,
    private val start: Ref.ObjectRef<PointF?>,
    private val toolState: MutableState<Tool>,
    private val drawModeState: MutableState<String>,
    private val colorState: MutableState<Int>,
    private val sizeState: MutableFloatState,
    private val sessionState: MutableState<Bitmap?>,
    private val blurSrcState: MutableState<Bitmap?>,
    private val cloneSrcState: MutableState<PointF?>,
) : Function2<PointerInputChange, Offset, Unit> {

    override fun invoke(ch: PointerInputChange, offset: Offset) {
        ch.consume()
        // The pointer is mapped into bitmap pixels. If last is null there is no live stroke, for
        // example after StudioDrawReset or a refused clone start, and nothing is drawn.
        val cur = ImageEditorActivity.mapToBitmap(fit, source, ch.position)
        val prev = last.element ?: return
        val bitmap = activity.base ?: return
        // The brush size is given in screen pixels and is scaled to bitmap pixels. For example, a
        // 2000 px wide source shown in a 500 px fit gives a scale of 4, so size 10 draws 40 px
        // wide.
        val scale = source.width / fit.width()
        val paint = Ops.brushPaint(
            ImageEditorActivity.readTool(toolState), ImageEditorActivity.readDrawMode(drawModeState),
            ImageEditorActivity.readColor(colorState), ImageEditorActivity.readSize(sizeState) * scale,
            ImageEditorActivity.readSession(sessionState), ImageEditorActivity.readBlurSrc(blurSrcState),
            ImageEditorActivity.readCloneSrc(cloneSrcState), start.element,
        )
        // Only the new segment from prev to cur is drawn. Advancing last right afterwards keeps
        // each segment from being drawn twice.
        Canvas(bitmap).drawLine(prev.x, prev.y, cur.x, cur.y, paint)
        last.element = cur
        activity.ver++
    }
}
