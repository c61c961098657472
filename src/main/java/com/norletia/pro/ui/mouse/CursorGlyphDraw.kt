/*
 * Builds a seven-point arrow scaled to the draw area and paints it three times: a wide translucent
 * black stroke first, then the white fill and a thin blue outline over it.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Classic arrow pointer: dark shadow stroke, white fill and blue outline. */
private val CursorGlyphDraw: DrawScope.() -> Unit = {
    val arrow = Path().apply {
        // The tip keeps a fixed 2 px inset and the other points are fractions of size, so a 20×20
        // area puts the tail's lower tip at (11, 19).
        moveTo(2f, 2f)
        lineTo(2f, size.height * 0.85f)
        lineTo(size.width * 0.35f, size.height * 0.62f)
        lineTo(size.width * 0.55f, size.height * 0.95f)
        lineTo(size.width * 0.68f, size.height * 0.88f)
        lineTo(size.width * 0.48f, size.height * 0.55f)
        lineTo(size.width * 0.85f, size.height * 0.55f)
        close()
    }
    drawPath(arrow, Color.Black.copy(alpha = 0.55f), style = Stroke(width = 4f))
    drawPath(arrow, Color.White)
    drawPath(arrow, Color(0xFF1565C0), style = Stroke(width = 1.5f))
}
