package com.norletia.pro.intro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.theme.NorletiaLogo
import com.norletia.pro.ui.theme.ChromeWordmark
import kotlin.math.sin

private val TITLE = "NxT PrO"

/**
 * Overshoot easing: returns 0 at x=0 and 1 at x=1, but rises above 1 in between. This makes the
 * logo grow past full size and then settle back.
 */
private fun easeOutBack(x: Float): Float {
    val c1 = 1.70158f
    val c3 = c1 + 1f
    val xm = x - 1f
    return 1f + c3 * xm * xm * xm + c1 * xm * xm
}

@Composable
private fun LogoReveal(lt: Float, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(320.dp)) {
            // Anillo de aros orbitando que converge al lanzar el logo
            val cRaw = Intro.seg(lt, 0f, 1000f)
            val center = Offset(size.width / 2f, size.height * 0.36f)
            // The ring widens from 16% to 46% of the canvas width. Its stroke thins from 9.6 to
            // 1.6 and its alpha drops to 0, so it is gone when cRaw reaches 1.
            val radius = size.width * (0.16f + 0.30f * cRaw)
            val ringBrush = Brush.sweepGradient(
                listOf(Color(0xFF8B5CF6), Color(0xFF22D3EE), Color(0xFFFF3D9A), Color(0xFF8B5CF6)),
                center = center,
            )
            drawCircle(
                brush = ringBrush,
                radius = radius,
                center = center,
                style = Stroke(width = 8f * (1.2f - cRaw)),
                alpha = 0.9f * (1f - cRaw),
            )
            // puntitos orbitando (fx)
            for (i in 0 until 14) {
                // Fourteen dots spaced evenly. The whole ring turns one radian every 600 units of
                // lt.
                val ang = i * (Math.PI * 2 / 14) + lt / 600f
                val x = center.x + radius * kotlin.math.cos(ang).toFloat()
                val y = center.y + radius * sin(ang).toFloat()
                drawCircle(
                    color = Color.White.copy(alpha = 0.85f * (1f - cRaw)),
                    radius = 3.5f,
                    center = Offset(x, y),
                )
            }
        }

        // Bloque central: logo + título + tagline
        val lApp = Intro.seg(lt, 0f, 650f)
        Column(
            Modifier.padding(bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NorletiaLogo(
                "NxT PrO",
                Modifier
                    .size(50.dp)
                    .graphicsLayer {
                        alpha = lApp
                        // The scale runs from 0.3 up to about 1.07 and back to 1 as lApp goes from
                        // 0 to 1.
                        val s = 0.3f + easeOutBack(lApp) * 0.7f
                        scaleX = s; scaleY = s
                        rotationZ = (1f - lApp) * -30f
                        translationY = (1f - lApp) * 60f
                    },
            )
            Spacer(Modifier.height(18.dp))

            // This window starts at 380, before the logo window ends at 650, so the title overlaps
            // the logo's settle.
            val lTitle = Intro.seg(lt, 380f, 860f)
            ChromeWordmark(
                34,
                Modifier.graphicsLayer {
                    alpha = lTitle
                    translationY = (1f - lTitle) * 40f
                },
                TITLE,
            )

            // The tagline starts at 1000, the point where the ring has fully faded.
            val lTag = Intro.seg(lt, 1000f, 1350f)
            Text(
                text = "browse beyond ✦",
                color = Color.White.copy(alpha = 0.85f * lTag),
                fontSize = 14.sp,
                letterSpacing = 4.sp,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .graphicsLayer { translationY = (1f - lTag) * 16f },
            )
        }

    }
}
