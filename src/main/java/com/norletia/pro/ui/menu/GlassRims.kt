package com.norletia.pro.ui.menu

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sin

/**
 * Glass capsule rim: a light top-to-[tint] gradient stroke around [shape]; [thick] doubles it.
 */
fun Modifier.glassCapsuleRim(shape: Shape, tint: Color, thick: Boolean): Modifier = drawWithContent {
    drawContent()
    val outline = shape.createOutline(size, layoutDirection, this)
    val w = (if (thick) 2.dp else 1.dp).toPx()
    drawOutline(outline, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.85f), tint)), style = Stroke(w))
}

/**
 * Refraction glint running along a tile row: a bright band of [accent] that travels across the
 * tile as the phase (0..1000, one unit a second) advances; [wobbleStrength] sways the band and
 * [snapWobble] holds it still at the given phase.
 */
fun Modifier.glassRefractionRow(
    phaseProvider: () -> Float,
    accent: Color,
    borderWidth: Dp,
    wobbleStrength: Float = 1f,
    snapWobble: Boolean = false,
): Modifier = drawWithContent {
    drawContent()
    val phase = phaseProvider()
    val t = (phase % 4f) / 4f
    val wobble = if (snapWobble) 0f else wobbleStrength * 0.08f * sin(phase * 1.7f)
    val x = size.width * (t + wobble)
    val band = size.width * 0.35f
    drawRect(
        Brush.linearGradient(
            listOf(Color.Transparent, accent.copy(alpha = 0.22f), Color.White.copy(alpha = 0.18f), Color.Transparent),
            start = Offset(x - band, 0f),
            end = Offset(x + band, size.height),
        )
    )
    val bw = borderWidth.toPx()
    drawRect(accent.copy(alpha = 0.35f), topLeft = Offset(0f, size.height - bw), size = androidx.compose.ui.geometry.Size(size.width, bw))
}
