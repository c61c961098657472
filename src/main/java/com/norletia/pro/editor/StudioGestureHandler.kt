/*
 * Installs one pointer detector on the canvas, chosen by the current tool, and passes its
 * callbacks to action builders that share the editor states. Taps handle text, stickers and clone
 * source picking, and drags handle crop, shapes, and draw, blur or clone strokes. The branch is
 * read once when the handler starts. Because each detector keeps running until it is cancelled, a
 * new tool or pick flag takes effect only if the handler is started again.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

/**
 * Suspends for as long as the chosen detector runs.
 */
suspend fun PointerInputScope.studioGestureHandler(
    tool: androidx.compose.runtime.MutableState<ImageEditorActivity.Tool>,
    pickSrc: androidx.compose.runtime.MutableState<Boolean>,
    bitmap: Bitmap,
    activity: ImageEditorActivity,
    fit: RectF,
    text: androidx.compose.runtime.MutableState<String>,
    size: MutableFloatState,
    color: androidx.compose.runtime.MutableState<Int>,
    sticker: androidx.compose.runtime.MutableState<String>,
    cloneSrc: androidx.compose.runtime.MutableState<PointF?>,
    crop: androidx.compose.runtime.MutableState<RectF>,
    aspect: MutableFloatState,
    shapeDrag: androidx.compose.runtime.MutableState<Pair<Offset, Offset>?>,
    shape: androidx.compose.runtime.MutableState<String>,
    session: androidx.compose.runtime.MutableState<Bitmap?>,
    blurSrc: androidx.compose.runtime.MutableState<Bitmap?>,
    drawMode: androidx.compose.runtime.MutableState<String>
) {
    // CLONE uses tap handling only while a source is being picked; otherwise it falls through to
    // the stroke branch below.
    if (tool.value == ImageEditorActivity.Tool.TEXT || tool.value == ImageEditorActivity.Tool.STICKER || (tool.value == ImageEditorActivity.Tool.CLONE && pickSrc.value)) {
        detectTapGestures(onTap = tapAction(bitmap, activity, fit, tool, text, size, color, sticker, cloneSrc, pickSrc))
    } else if (tool.value == ImageEditorActivity.Tool.CROP) {
        // Crop drags receive the fit rectangle, the bitmap, the crop box and the aspect state.
        detectDragGestures(onDrag = cropDragAction(fit, bitmap, crop, aspect))
    } else if (tool.value == ImageEditorActivity.Tool.SHAPE) {
        // Drag start point, shared between the start and drag callbacks
        val start = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
        // The shapeDrag pair updated by these callbacks is the same one the draw block outlines as
        // a live preview.
        detectDragGestures(onDragStart = shapeStartAction(start, shapeDrag), onDragEnd = shapeEndAction(shapeDrag, bitmap, activity, shape, fit, color, size), onDrag = shapeDragAction(start, shapeDrag))
    } else if (tool.value == ImageEditorActivity.Tool.DRAW || tool.value == ImageEditorActivity.Tool.BLUR || tool.value == ImageEditorActivity.Tool.CLONE) {
        // Stroke state shared between the start, end and drag callbacks
        val bmp = Ref.ObjectRef<PointF?>(); val path = Ref.ObjectRef<PointF?>()
        // bmp (the last point) and path (the stroke start) hold one stroke's state across its start, drag and end callbacks.
        // onDragStart sets them up for each new gesture.
        detectDragGestures(onDragStart = drawStartAction(activity, bmp, path, tool, cloneSrc, fit, bitmap, session, blurSrc, drawMode),
            onDragEnd = drawEndAction(bmp), onDrag = drawDragAction(bmp, activity, bitmap, fit, path, tool, drawMode, color, size, session, blurSrc, cloneSrc))
    } }
