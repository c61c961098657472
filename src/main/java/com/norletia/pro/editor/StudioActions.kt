package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

// Gesture callbacks of the Studio canvas, made from the Studio* handler classes.

fun tapAction(bitmap: Bitmap, activity: ImageEditorActivity, fit: RectF, tool: MutableState<ImageEditorActivity.Tool>,
              text: MutableState<String>, size: MutableFloatState, color: MutableState<Int>, sticker: MutableState<String>,
              cloneSrc: MutableState<PointF?>, pickSrc: MutableState<Boolean>): (Offset) -> Unit =
    StudioTapHandler(bitmap, activity, fit, tool, text, size, color, sticker, cloneSrc, pickSrc)

fun cropDragAction(fit: RectF, bitmap: Bitmap, crop: MutableState<RectF>, aspect: MutableFloatState): (PointerInputChange, Offset) -> Unit =
    StudioCropDragHandler(fit, bitmap, crop, aspect)

fun shapeStartAction(start: Ref.ObjectRef<Offset>, shapeDrag: MutableState<Pair<Offset, Offset>?>): (Offset) -> Unit =
    StudioShapeDragStart(start, shapeDrag)

fun shapeDragAction(start: Ref.ObjectRef<Offset>, shapeDrag: MutableState<Pair<Offset, Offset>?>): (PointerInputChange, Offset) -> Unit =
    StudioShapeDragUpdate(start, shapeDrag)

fun shapeEndAction(shapeDrag: MutableState<Pair<Offset, Offset>?>, bitmap: Bitmap, activity: ImageEditorActivity,
                   shape: MutableState<String>, fit: RectF, color: MutableState<Int>, size: MutableFloatState): () -> Unit =
    StudioShapeDragEnd(shapeDrag, bitmap, activity, shape, fit, color, size)

fun drawStartAction(activity: ImageEditorActivity, last: Ref.ObjectRef<PointF?>, start: Ref.ObjectRef<PointF?>,
                    tool: MutableState<ImageEditorActivity.Tool>, cloneSrc: MutableState<PointF?>, fit: RectF, bitmap: Bitmap,
                    session: MutableState<Bitmap?>, blurSrc: MutableState<Bitmap?>, drawMode: MutableState<String>): (Offset) -> Unit =
    StudioDrawStart(activity, last, start, tool, cloneSrc, fit, bitmap, session, blurSrc, drawMode)

fun drawEndAction(last: Ref.ObjectRef<PointF?>): () -> Unit = StudioDrawReset(last)

fun drawDragAction(last: Ref.ObjectRef<PointF?>, activity: ImageEditorActivity, bitmap: Bitmap, fit: RectF,
                   start: Ref.ObjectRef<PointF?>, tool: MutableState<ImageEditorActivity.Tool>, drawMode: MutableState<String>,
                   color: MutableState<Int>, size: MutableFloatState, session: MutableState<Bitmap?>,
                   blurSrc: MutableState<Bitmap?>, cloneSrc: MutableState<PointF?>): (PointerInputChange, Offset) -> Unit =
    StudioDrawMove(last, activity, bitmap, fit, start, tool, drawMode, color, size, session, blurSrc, cloneSrc)
