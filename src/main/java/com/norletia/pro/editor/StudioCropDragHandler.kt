package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.max
import kotlin.math.min

/**
 * Crop drag: moves the crop edges nearest to the pointer (in coordinates
 * normalised to the fit rectangle), keeping a minimum span. With an aspect
 * ratio set, the vertical edge is adjusted to match it.
 */
internal class StudioCropDragHandler(
    private val fit: RectF,
    private val source: Bitmap,
    private val cropState: MutableState<RectF>,
    private val aspectState: MutableFloatState,
) : Function2<PointerInputChange, Offset, Unit> {

    override fun invoke(ch: PointerInputChange, offset: Offset) {
        ch.consume()
        val (x, y) = ch.position
        // Crop edges are fractions 0..1 of fit, and a pointer outside fit clamps to its border.
        val xc = ((x - fit.left) / fit.width()).coerceIn(0f, 1f)
        val yc = ((y - fit.top) / fit.height()).coerceIn(0f, 1f)
        // Work on a copy so the stored rect is not changed until writeCrop.
        val c = RectF(ImageEditorActivity.readCrop(cropState))
        // The side is chosen by the crop centre, so the edge nearer the pointer moves.
        val nearLeft = xc < c.centerX()
        val nearTop = yc < c.centerY()
        val minSpan = 0.05f
        // minSpan keeps opposite edges at least 5% of fit apart, so left never passes right.
        if (nearLeft) c.left = min(xc, c.right - minSpan)
        else c.right = max(xc, c.left + minSpan)
        if (nearTop) c.top = min(yc, c.bottom - minSpan)
        else c.bottom = max(yc, c.top + minSpan)
        // Apply aspect constraint by adjusting the height when there is one.
        if (ImageEditorActivity.readAspect(aspectState) > 0f) {
            val width = c.width()
            // The aspect is a pixel ratio. Example: width 0.5 on a 1000x500 source at aspect 1
            // gives 0.5*1000/1/500 = 1.0.
            val targetHeight = (width * source.width / ImageEditorActivity.readAspect(aspectState) / source.height).coerceAtMost(1f)
            // Clamping to 0 or 1 can leave the crop shorter than targetHeight near a border.
            if (nearTop) c.top = (c.bottom - targetHeight).coerceAtLeast(0f)
            else c.bottom = (c.top + targetHeight).coerceAtMost(1f)
        }
        ImageEditorActivity.writeCrop(cropState, c)
    }
}
