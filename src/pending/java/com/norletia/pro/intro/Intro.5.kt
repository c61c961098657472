package com.norletia.pro.intro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun SceneArt(i: Int, lt: Float, modifier: Modifier) {
    // Throws if i is not a valid index into Intro.SCENES, so callers must pass an index in range.
    val scene = Intro.SCENES[i]
    val c0 = Color(scene.c0)
    val c1 = Color(scene.c1)
    // Falls back to the scene index when no motif is mapped for it
    val motifId = Intro.MOTIF.getOrElse(i) { i }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val cx = w / 2
            val cy = h / 2
            // Background
            drawCircle(
                brush = Brush.linearGradient(colors = listOf(c0, c1), start = Offset.Zero, end = Offset(w, h)),
                radius = w * 0.46f,
                center = Offset(cx, cy),
            )
            // Drawn after the gradient circle so it lies on top as a highlight: 35% white at the
            // top, fading to clear at 55% of the height.
            drawCircle(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.35f), Color.Transparent),
                    startY = 0f,
                    endY = h * 0.55f,
                ),
                radius = w * 0.46f,
                center = Offset(cx, cy),
            )
            // Any id without its own branch, including 7, draws the else motif.
            when (motifId) {
                0 -> {
                    drawCircle(Color(0xFF0B0B1E), w * 0.30f, Offset(cx, cy))
                    for (ring in 1..3) drawCircle(
                        Color.White.copy(alpha = 0.12f), w * (0.10f + 0.06f * ring), Offset(cx, cy), style = Stroke(1.5f)
                    )
                    // Radians, so the hand turns once every 2π·160 ≈ 1005 units of lt.
                    val a = lt / 160f
                    drawLine(Color.White.copy(alpha = 0.7f), Offset(cx, cy), Offset(cx + cos(a.toDouble()).toFloat() * w * 0.28f, cy + sin(a.toDouble()).toFloat() * w * 0.28f), 3f)
                    // Bar height is 0.08h to 0.24h, because 0.5 + 0.5·sin stays in 0..1. The top
                    // is 0.86h minus that height, so all bars grow up from one baseline. For
                    // example, sin = 1 gives height 0.24h with the top at 0.62h.
                    for (pillar in 0 until 10) drawRoundRect(
                        Color.White,
                        Offset((0.20f + pillar * 0.064f) * w, h * 0.86f - (0.08f + 0.16f * (0.5f + 0.5f * sin(lt / 90f + pillar * 0.9f))) * h),
                        Size(w * 0.04f, (0.08f + 0.16f * (0.5f + 0.5f * sin(lt / 90f + pillar * 0.9f))) * h),
                        cornerRadius = CornerRadius(4f, 4f)
                    )
                }
                1 -> {
                    // The panel drifts: x runs from 0.18w to 0.38w and y from 0.24h to 0.36h. The
                    // arrow and bar are placed relative to pw and ph, so they move with it.
                    val pw = w * (0.28f + 0.10f * sin(lt / 250f))
                    val ph = h * (0.30f + 0.06f * cos(lt / 300f))
                    drawRoundRect(Color(0xFF0B0B1E), Offset(pw, ph), Size(w * 0.46f, h * 0.30f), cornerRadius = CornerRadius(14f, 14f))
                    val arch = Path()
                    arch.moveTo(pw + w * 0.19f, ph + h * 0.08f)
                    arch.lineTo(pw + w * 0.30f, ph + h * 0.15f)
                    arch.lineTo(pw + w * 0.19f, ph + h * 0.22f)
                    arch.close()
                    drawPath(arch, Color.White)
                    drawRoundRect(
                        Color.White.copy(alpha = 0.8f),
                        Offset(pw, ph + h * 0.33f),
                        Size(w * 0.46f * Intro.seg(lt, 0f, 1000f), 5f)
                    )
                }
                2 -> {
                    // th shifts the shaft and head together by up to ±0.08h, while the base line
                    // at 0.76h stays still.
                    val th = h * 0.08f * sin(lt / 120f)
                    drawLine(Color.White, Offset(cx, h * 0.25f + th), Offset(cx, h * 0.60f + th), 12f, StrokeCap.Round)
                    val tr = Path()
                    tr.moveTo(cx - w * 0.14f, h * 0.50f + th)
                    tr.lineTo(cx, h * 0.66f + th)
                    tr.lineTo(cx + w * 0.14f, h * 0.50f + th)
                    drawPath(tr, Color.White, style = Stroke(12f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    drawLine(Color.White, Offset(w * 0.30f, h * 0.76f), Offset(w * 0.70f, h * 0.76f), 10f, StrokeCap.Round)
                }
                3 -> {
                    val diamond = Path()
                    diamond.moveTo(cx, h * 0.20f)
                    diamond.lineTo(w * 0.74f, h * 0.30f)
                    diamond.cubicTo(w * 0.74f, h * 0.55f, w * 0.64f, h * 0.72f, cx, h * 0.82f)
                    diamond.cubicTo(w * 0.36f, h * 0.72f, w * 0.26f, h * 0.55f, w * 0.26f, h * 0.30f)
                    diamond.close()
                    drawPath(diamond, Color.White)
                    val e = Intro.seg(lt, 150f, 450f)
                    drawLine(c0, Offset(w * 0.40f, h * 0.50f), Offset(w * 0.40f + w * 0.07f * e, h * 0.50f + h * 0.08f * e), 9f, StrokeCap.Round)
                    // At e = 1 the first stroke ends at (0.47w, 0.58h), which is exactly where
                    // this second stroke begins, so the two join.
                    if (e >= 1f) drawLine(c0, Offset(w * 0.47f, h * 0.58f), Offset(w * 0.47f + w * 0.14f * Intro.seg(lt, 450f, 650f), h * 0.58f - h * 0.17f * Intro.seg(lt, 450f, 650f)), 9f, StrokeCap.Round)
                    for (burst in 0..5) {
                        // Six particles are spaced π/3 apart and rotate slowly. Each one starts 90
                        // units of lt after the previous one.
                        val burstAngle = Math.PI * burst / 3 + lt / 400f
                        val burstProg = Intro.seg(lt, 90f * burst, 90f * burst + 300f)
                        drawCircle(
                            Color(0xFFFF5252).copy(alpha = 1f - burstProg), 2f + 6f * (1f - burstProg),
                            Offset(cx + cos(burstAngle).toFloat() * w * 0.42f * burstProg, cy + sin(burstAngle).toFloat() * h * 0.42f * burstProg)
                        )
                    }
                }
                4 -> {
                    for (user in 0 until 2) {
                        val ready = Intro.seg(lt, 220f * user, 220f * user + 260f)
                        drawRoundRect(
                            Color.White.copy(alpha = ready), Offset(w * (0.20f + 0.18f * user), h * (0.30f + 0.22f * user)),
                            Size(w * 0.42f * ready, h * 0.16f), cornerRadius = CornerRadius(22f, 22f)
                        )
                    }
                    // The radius swings between 2 and 8.
                    for (tick in 0 until 3) drawCircle(c0, 5f + 3f * sin(lt / 100f + tick), Offset(w * (0.30f + 0.08f * tick), h * 0.38f))
                }
                5 -> {
                    for (slot in 0 until 6) {
                        val da = Math.PI * slot / 3 + lt / 300f
                        drawCircle(Color.White, 9f, Offset(cx + cos(da).toFloat() * w * 0.28f, cy + sin(da).toFloat() * h * 0.28f))
                    }
                    drawCircle(Color.White, w * 0.12f, Offset(cx, cy), style = Stroke(6f))
                    drawLine(Color.White, Offset(cx - w * 0.12f, cy), Offset(cx + w * 0.12f, cy), 4f)
                    drawOval(Color.White, Offset(cx - w * 0.05f, cy - w * 0.12f), Size(w * 0.10f, w * 0.24f), style = Stroke(4f))
                }
                6 -> {
                    val cols = listOf(0xFF7C3AED, 0xFF22D3EE, 0xFFFF3D9A, 0xFFF59E0B, 0xFF10B981, 0xFF2563EB, 0xFFEC4899, 0xFFF97316, 0xFFFFFFFF)
                    for (tile in 0 until 9) {
                        val ready = Intro.seg(lt, 60f * tile, 60f * tile + 260f)
                        // tile % 3 picks the column and tile / 3 the row, giving centres at 0.30,
                        // 0.50 and 0.70. The rect is offset by half its width, so it widens from
                        // its centre.
                        val x = Offset(w * (0.30f + 0.20f * (tile % 3)), h * (0.30f + 0.20f * (tile / 3)))
                        drawRoundRect(
                            Color(cols[((lt / 200f).toInt() + tile) % cols.size]),
                            Offset(x.x - w * 0.08f * ready, x.y - h * 0.08f), Size(w * 0.16f * ready, h * 0.16f),
                            cornerRadius = CornerRadius(8f, 8f)
                        )
                    }
                }
                8 -> {
                    drawRoundRect(
                        Color(0xFF0B0B1E), Offset(w * 0.20f, h * 0.30f), Size(w * 0.60f, h * 0.38f),
                        CornerRadius(10f, 10f)
                    )
                    drawLine(Color.White, Offset(w * 0.40f, h * 0.76f), Offset(w * 0.60f, h * 0.76f), 4f)
                    for (dot in 0 until 12) {
                        // Each dot bobs between 0.42h and 0.56h, with its phase offset by 0.8 per
                        // dot so they form a wave.
                        val dotY = (0.49f + 0.07f * sin(lt / 120f + dot * 0.8f)) * h
                        drawCircle(c1, 3f, Offset(w * (0.25f + 0.042f * dot), dotY))
                    }
                    // The alpha pulses between 0.2 and 1.0.
                    drawCircle(
                        Color(0xFFEF4444).copy(alpha = 0.6f + 0.4f * sin(lt / 140f)),
                        w * 0.045f,
                        Offset(w * 0.30f, h * 0.36f)
                    )
                }
                else -> {
                    drawOval(Color(0xFF0B0B1E), Offset(w * 0.22f, h * 0.38f), Size(w * 0.56f, h * 0.22f))
                    drawCircle(Color.White, w * 0.07f, Offset(w * 0.37f, h * 0.49f))
                    drawCircle(Color.White, w * 0.07f, Offset(w * 0.63f, h * 0.49f))
                    drawRoundRect(Color(0xFF0B0B1E), Offset(w * 0.30f, h * 0.24f), Size(w * 0.40f, h * 0.14f), CornerRadius(10f, 10f))
                    // The line sweeps from 0.18h to 0.82h and jumps back to the top every 700
                    // units of lt.
                    val altitude = 0.18f + 0.64f * ((lt / 700f) % 1f)
                    drawLine(Color.White.copy(alpha = 0.6f), Offset(w * 0.15f, h * altitude), Offset(w * 0.85f, h * altitude), 3f)
                }
            }
        }
    }
}

/**
 * Ease-out-back curve: rises past 1 slightly before settling at 1.
 */
private fun easeOutBack(x: Float): Float {
    // With these constants f(0) = 0 and f(1) = 1. In between the curve overshoots, for example
    // f(0.8) ≈ 1.046.
    val c1 = 1.70158f
    val c3 = c1 + 1f
    val y = x - 1f
    return 1f + c3 * y * y * y + c1 * y * y
}
