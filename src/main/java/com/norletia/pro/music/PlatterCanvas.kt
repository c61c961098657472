/*
 * Draws a turntable platter centred in the canvas: six faint groove rings, a gradient label disc,
 * a needle line from the centre and a black spindle dot.
 */
package com.norletia.pro.music

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal object PlatterCanvas : (DrawScope) -> Unit {
  override fun invoke(d: DrawScope) {
    val c = Offset(d.size.width / 2, d.size.height / 2)
    // Radii span 0.49 to 0.94 of half the shorter side; i=1 gives 0.4+0.09, i=6 gives 0.4+0.54.
    for (i in 1..6) d.drawCircle(Color(0x22FFFFFF), radius = d.size.minDimension / 2 * (0.4f + i * 0.09f), center = c, style = Stroke(width = 1f))
    d.drawCircle(Brush.linearGradient(listOf(Color(0xFF312E81), Color(0xFF7C3AED))), radius = d.size.minDimension * 0.18f, center = c)
    // The needle ends at 0.46 of the shorter side, inside the outermost ring.
    d.drawLine(Neon, c, Offset(c.x + d.size.minDimension * 0.46f, c.y), strokeWidth = 4f, cap = StrokeCap.Round)
    d.drawCircle(Color.Black, radius = 6f, center = c)
  }
}
