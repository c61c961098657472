package com.norletia.pro.intro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The callout card for one scene. The whole card scales/fades in, with staggered
 * bullet rows and a "Try it" tip that pops in after them.
 */
@Composable
private fun Callout(sc: Int, local: Float, t: Float, modifier: Modifier) {
    // sc indexes both SCENES and CALLOUTS, so it must be valid in both.
    val scene = Intro.SCENES[sc]
    val c0 = Color(scene.c0); val c1 = Color(scene.c1)
    // Card reveal progress over 240..560 of the scene's local time.
    val k = Intro.seg(local, 240f, 560f)
    // Beat comes from the global time t, not local, so the card and tip pulse on one shared clock.
    val beat = Intro.beat(t)

    Column(
        modifier = modifier
            .graphicsLayer {
                // fly in from the right with spring overshoot (translateX + 3D spin)
                translationX = (1f - easeOutBack(k)) * 220f * density
                alpha = k
                rotationY = (1f - k) * -25f          // subtle 3D spin
                // Card scale runs from 0.96 at k=0 to 1.0 at k=1, plus up to 0.015 from the beat.
                val s = (0.96f + k * 0.04f + beat * 0.015f)
                scaleX = s; scaleY = s               // scale pulsing with the beat
            }
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.linearGradient(listOf(
                    Color(0xCC0B0B1E), Color(0x990B0B1E))))
            .background(Brush.verticalGradient(listOf(
                Color.White.copy(alpha = 0.16f), Color.Transparent)))
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        // Kicker
        Text(scene.kicker, color = c1, fontSize = 10.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(6.dp))
        // Staggered bullet rows
        Intro.CALLOUTS[sc].forEachIndexed { i, line ->
            val delay = 380f + i * 120f
            // Bullet i fades in over 380+120i to 560+120i: bullet 0 over 380..560, bullet 1 over
            // 500..680, so neighbouring rows overlap.
            val kb = Intro.seg(local, delay, delay + 180f)
            Row(
                Modifier.padding(vertical = 2.dp).graphicsLayer {
                    alpha = kb
                    // The 30 is in dp; multiplying by density gives pixels for graphicsLayer.
                    translationX = (1f - kb) * 30f * density
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(7.dp).clip(RoundedCornerShape(50))
                    .background(Brush.linearGradient(listOf(c0, c1))))
                Text("  $line", color = Color.White, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        }
        // "Try it" tip — pops in after the bullets and pulses with the beat
        val kt = Intro.seg(local, 760f, 960f)
        Box(
            Modifier
                .padding(top = 8.dp)
                .graphicsLayer {
                    alpha = kt
                    // The beat term is multiplied by kt so the tip doesn't pulse before it
                    // appears. Scale goes from 0.8 to 1.0, plus up to 0.06.
                    val s = 0.8f + kt * 0.2f + beat * 0.06f * kt
                    scaleX = s; scaleY = s
                }
                .clip(RoundedCornerShape(50))
                .background(Brush.linearGradient(listOf(c0, c1)))
                .padding(horizontal = 12.dp, vertical = 5.dp)
        ) { Text("Try it ›", color = Color.White, fontSize = 12.sp,
            fontWeight = FontWeight.Bold) }
    }
}
