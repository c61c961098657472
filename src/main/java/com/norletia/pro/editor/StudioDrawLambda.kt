/*
 * Builds the canvas draw block. It paints the image scaled into the fit rectangle with the colour
 * filter, then reads the shared states on each draw to overlay tool guides: a vignette for adjust,
 * shading and a thirds grid for crop, and horizontal guides while straightening. A pending shape
 * drag is outlined in the current colour at 60% alpha. For the clone tool, the source point is
 * mapped from bitmap pixels into the fit rectangle and ringed in cyan.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

fun studioDrawLambda(
    img: ImageBitmap,
    fit: RectF,
    cm: ColorFilter,
    tool: androidx.compose.runtime.MutableState<ImageEditorActivity.Tool>,
    adj: androidx.compose.runtime.MutableState<Ops.Adj>,
    crop: androidx.compose.runtime.MutableState<RectF>,
    straighten: MutableFloatState,
    shapeDrag: androidx.compose.runtime.MutableState<Pair<Offset, Offset>?>,
    color: androidx.compose.runtime.MutableState<Int>,
    cloneSrc: androidx.compose.runtime.MutableState<PointF?>,
    bitmap: Bitmap
): DrawScope.() -> Unit = {
    drawImage(img, dstOffset = androidx.compose.ui.unit.IntOffset(fit.left.toInt(), fit.top.toInt()), dstSize = androidx.compose.ui.unit.IntSize(fit.width().toInt(), fit.height().toInt()), colorFilter = cm)

    if (tool.value == ImageEditorActivity.Tool.ADJUST && adj.value.vignette > 0f) {
        // The gradient runs from clear at the centre to black, using the vignette strength as
        // alpha, and reaches full strength at 0.7 of the fit rectangle's longer side.
        drawRect(Brush.radialGradient(listOf(Color.Transparent, Color.Black.copy(alpha = adj.value.vignette)), center = Offset(fit.centerX(), fit.centerY()), radius = maxOf(fit.width(), fit.height()) * 0.7f), topLeft = Offset(fit.left, fit.top), size = androidx.compose.ui.geometry.Size(fit.width(), fit.height()))
    }
    if (tool.value == ImageEditorActivity.Tool.CROP) {
        val c = crop.value
        // The crop box is stored as 0..1 fractions and scaled here into screen pixels; e.g. left
        // 0.05 on a 1000-wide fit starting at x 100 gives 150.
        val r = Rect(fit.left + c.left * fit.width(), fit.top + c.top * fit.height(), fit.left + c.right * fit.width(), fit.top + c.bottom * fit.height())
        // Shade the full-width band above the box, then the band below it.
        drawRect(Color.Black.copy(alpha = 0.5f), Offset(fit.left, fit.top), androidx.compose.ui.geometry.Size(fit.width(), r.top - fit.top))
        drawRect(Color.Black.copy(alpha = 0.5f), Offset(fit.left, r.bottom), androidx.compose.ui.geometry.Size(fit.width(), fit.bottom - r.bottom))
        drawRect(Color.White, Offset(r.left, r.top), androidx.compose.ui.geometry.Size(r.width, r.height), style = Stroke(2f))
        // k = 1 and 2 place lines at one and two thirds of the box's width and height.
        for (k in 1..2) {
            drawLine(Color.White.copy(alpha = 0.5f), Offset(r.left + r.width * k / 3f, r.top), Offset(r.left + r.width * k / 3f, r.bottom))
            drawLine(Color.White.copy(alpha = 0.5f), Offset(r.left, r.top + r.height * k / 3f), Offset(r.right, r.top + r.height * k / 3f))
        }
    }
    if (tool.value == ImageEditorActivity.Tool.ROTATE && straighten.floatValue != 0f) {
        // Five lines split the image height into sixths, and they show only while the straighten
        // angle is non-zero.
        for (k in 1..5) drawLine(Color.White.copy(alpha = 0.35f), Offset(fit.left, fit.top + fit.height() * k / 6f), Offset(fit.right, fit.top + fit.height() * k / 6f))
    }
    shapeDrag.value?.let { (s, e) -> drawRect(Color(color.value).copy(alpha = 0.6f), Offset(minOf(s.x, e.x), minOf(s.y, e.y)), androidx.compose.ui.geometry.Size(kotlin.math.abs(e.x - s.x), kotlin.math.abs(e.y - s.y)), style = Stroke(3f)) }
    cloneSrc.value?.let { s -> if (tool.value == ImageEditorActivity.Tool.CLONE) drawCircle(Color.Cyan, radius = 14f, center = Offset(fit.left + s.x / bitmap.width * fit.width(), fit.top + s.y / bitmap.height * fit.height()), style = Stroke(3f)) }
}
