/*
 * A tap on the canvas is mapped into bitmap pixels and then handled by tool. Text and sticker each
 * draw onto a fresh mutable copy of source and commit it. Every other tool sets the clone source
 * instead.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.norletia.pro.editor.ImageEditorActivity.Tool

/**
 * Tap on the edit canvas. Maps the Compose [Offset] in screen pixels to bitmap
 * coordinates and applies the per-tool operation: text, sticker, or otherwise
 * sets the clone source.
 */
internal class StudioTapHandler(
    private val source: Bitmap,
    private val activity: ImageEditorActivity,
    private val fit: RectF,
    private val toolState: MutableState<Tool>,
    private val textState: MutableState<String>,
    private val sizeState: MutableFloatState,
    private val colorState: MutableState<Int>,
    private val stickerState: MutableState<String>,
    private val cloneSrcState: MutableState<PointF?>,
    private val pickSrcState: MutableState<Boolean>,
) : Function1<Offset, Unit> {

    override fun invoke(offset: Offset) {
        // The tapped point is mapped once and shared by all branches.
        val p = ImageEditorActivity.mapToBitmap(fit, source, offset)
        when (ImageEditorActivity.readTool(toolState)) {
            // Blank text does nothing: no copy is made and nothing is committed.
            Tool.TEXT -> if (ImageEditorActivity.readText(textState).isNotBlank()) {
                val b = source.copy(Bitmap.Config.ARGB_8888, true)
                // Text is drawn at three times the brush size. For example, size 10 gives 30.
                Ops.text(b, ImageEditorActivity.readText(textState), p,
                    ImageEditorActivity.readSize(sizeState) * 3, ImageEditorActivity.readColor(colorState))
                activity.commit(b)
            }
            Tool.STICKER -> {
                val b = source.copy(Bitmap.Config.ARGB_8888, true)
                // A sticker is its string drawn through Ops.text at six times the size, always in
                // opaque white, whatever the chosen colour.
                Ops.text(b, ImageEditorActivity.readSticker(stickerState), p, ImageEditorActivity.readSize(sizeState) * 6, 0xFFFFFFFF.toInt())
                activity.commit(b)
            }
            else -> {
                // This branch covers every tool other than text or sticker. The tap becomes the
                // clone source and the pick flag is cleared.
                ImageEditorActivity.writeCloneSrc(cloneSrcState, p)
                ImageEditorActivity.writePickSrc(pickSrcState, false)
                activity.setMsg("Clone source set — now paint")
            }
        }
    }
}
