/*
 * A brush, blur or clone stroke is prepared here before any move event paints. The stroke anchors
 * used by StudioDrawMove are set, an undo step is recorded, and the session snapshot and blur
 * source are built once, only if they are missing.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.norletia.pro.editor.ImageEditorActivity.Tool
import kotlin.jvm.internal.Ref

/**
 * Drag start for a brush / blur / clone stroke: pushes an undo step, records
 * the start point, snapshots the base bitmap into the session buffer and, for
 * blur, prepares the blurred or pixelated source.
 */
internal class StudioDrawStart(
    private val activity: ImageEditorActivity,
    private val last: Ref.ObjectRef<PointF?>,
    private val start: Ref.ObjectRef<PointF?>,
    private val toolState: MutableState<Tool>,
    private val cloneSrcState: MutableState<PointF?>,
    private val fit: RectF,
    private val source: Bitmap,
    private val sessionState: MutableState<Bitmap?>,
    private val blurSrcState: MutableState<Bitmap?>,
    private val drawModeState: MutableState<String>,
) : Function1<Offset, Unit> {

    override fun invoke(offset: Offset) {
        // The clone check returns before last is set. After a reset, last stays null and the
        // following moves draw nothing.
        if (ImageEditorActivity.readTool(toolState) == Tool.CLONE && ImageEditorActivity.readCloneSrc(cloneSrcState) == null) {
            activity.setMsg("Tap 'Pick source' first")
            return
        }
        // push runs before the base bitmap changes, so the whole stroke is made after it.
        activity.push()
        last.element = ImageEditorActivity.mapToBitmap(fit, source, offset)
        // start keeps the stroke origin for brushPaint, while last keeps moving.
        start.element = last.element
        val bitmap = activity.base!!
        // The session snapshot is an immutable ARGB_8888 copy and is made only when none exists.
        if (ImageEditorActivity.readSession(sessionState) == null) ImageEditorActivity.writeSession(sessionState, bitmap.copy(Bitmap.Config.ARGB_8888, false))
        if (ImageEditorActivity.readTool(toolState) == Tool.BLUR && ImageEditorActivity.readBlurSrc(blurSrcState) == null) {
            // "pixelate" mode builds the source with Ops.pixelate; any other mode uses Ops.blur.
            ImageEditorActivity.writeBlurSrc(blurSrcState, if (ImageEditorActivity.readDrawMode(drawModeState) == "pixelate") Ops.pixelate(bitmap, 18) else Ops.blur(bitmap, 10))
        }
    }
}
