/*
 * Builds one intro scene as layered Compose elements whose motion is worked out each frame from
 * three inputs: the scene's local time, the global time t, and the enter and exit progress values
 * inP and outP. SceneCard uses the index sc to pick the scene's colors, photo and art. It then
 * layers a backdrop, gradient overlays, a light sweep, the art, a ring of dots and the Callout,
 * and each layer reads Intro.beat(t) so they pulse together. Callout times its own reveal from the
 * same local time, so the card, its rows and its tip appear one after another. All motion is set
 * in graphicsLayer blocks or Canvas draws rather than in layout.
 */
package com.norletia.pro.intro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Scene card of the intro screen: stacks a photo backdrop, gradient overlays, a light wipe,
// the scene art, a particle ring and the callout, sliding in with inP and out with outP.
@Composable
internal fun SceneCard(sc: Int, local: Float, t: Float, inP: Float, outP: Float) {
    val s = Intro.SCENES[sc]
    val c0 = Color(s.c0)
    val c1 = Color(s.c1)
    val beat = Intro.beat(t)
    // Even scenes enter from the right and odd ones from the left, because dir flips the sign of
    // every sideways offset and tilt below.
    val dir = if (sc % 2 == 0) 1f else -1f
    val eIn = easeOutBack(inP)

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // With dir 1 and outP 0, the card starts 420 px to the right when eIn is 0 and
                // settles at 0 when eIn reaches 1. With outP at 1 it ends 460 px to the left.
                // These offsets are raw pixels, not scaled by density.
                translationX = dir * (1f - eIn) * 420f - outP * dir * 460f
                rotationZ = dir * (1f - eIn) * 4f - dir * outP * 3f
                // At rest (eIn 1, beat 0) the scale is 1, and before entry it is 1.04, so the card
                // shrinks into place. The beat adds 0.012 per unit on top of that.
                val sc2 = 1.04f - eIn * 0.04f + beat * 0.012f
                scaleX = sc2; scaleY = sc2
                // Alpha is the product of both progress values, so the card is invisible at inP 0
                // and again at outP 1.
                alpha = inP * (1f - outP)
            },
    ) {
        // --- photo backdrop with continuous slow Ken-Burns
        val kb = local / 1500f
        // kb is local/1500, so at local 750 it is 0.5, giving a scale of 1.09 and a pan of 0. The
        // pan runs from +12 dp at local 0 to -12 dp at local 1500 horizontally, and from +8 to -8
        // dp vertically.
        val kbScale = 1.04f + kb * 0.10f + beat * 0.010f
        Image(
            painter = painterResource(Intro.PICS[sc]),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = kbScale; scaleY = kbScale
                    translationX = dir * (12f - kb * 24f) * density
                    translationY = (8f - kb * 16f) * density
                },
        )
        // legibility: top fade + dark bottom fade
        Canvas(Modifier.fillMaxSize()) {
            // The top band darkens the first 16% of the height. The dark bottom fade covers the
            // span from 58% of the height down to the bottom edge.
            drawRect(Brush.verticalGradient(listOf(Color(0x99000000), Color.Transparent), 0f, size.height * 0.16f))
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE607051A)), size.height * 0.58f, size.height))
            // gradient border pulsing with the beat
            drawRect(
                Brush.linearGradient(listOf(c0, c1, Color(0xFFFF7AD9)), Offset.Zero, Offset(size.width, size.height)),
                alpha = 0.55f + beat * 0.35f,
                style = Stroke(width = (2f + beat * 5f).dp.toPx()),
            )
        }
        // --- moving-light wipe across the photo
        Canvas(Modifier.fillMaxSize()) {
            val p = Intro.seg(local, 120f, 900f)
            // As p runs from 0 to 1, the highlight centre moves from -0.5 to 1.5 of the width, so
            // the band starts and ends off-screen. Its brightness fades by (1 - p) as it travels.
            val x = size.width * (2f * p - 0.5f)
            drawRect(
                Brush.linearGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = (1f - p) * 0.22f), Color.Transparent),
                    Offset(x - size.width * 0.3f, 0f), Offset(x + size.width * 0.3f, size.height),
                ),
            )
        }

        // --- the protagonist: entrance, then ambient motion
        SceneArt(
            sc, local,
            Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 18.dp, top = 56.dp)
                .size(78.dp)
                .graphicsLayer {
                    // The art's entrance runs over local times 180 to 520. Where a and
                    // easeOutBack(a) are 0, the art is shifted 160 px against dir, rotated -40
                    // degrees and scaled to 0.5. At 1, only the sine sway and the beat lift
                    // remain.
                    val a = Intro.seg(local, 180f, 520f)
                    translationX = (1f - easeOutBack(a)) * -160f * dir + dir * 10f * density * sin(t / 320f)
                    translationY = density * -8f * beat
                    rotationZ = (1f - a) * -40f + sin(t / 260f) * 6f
                    val pop = easeOutBack(a) * 0.5f + 0.5f
                    scaleX = pop; scaleY = pop
                    alpha = a
                },
        )

        // --- particle ring, pulsing on the beat
        Canvas(Modifier.fillMaxSize()) {
            repeat(10) { i ->
                // 2π / 10 between particles, rotated by the scene index
                val ang = i * 0.6283185307179586 + sc
                // The ring radius is 0.50 of the smaller side at beat 0 and contracts to 0.36 at
                // beat 1. The vertical factor of 1.15 stretches the ring into an ellipse.
                val rad = size.minDimension * (0.36f + (1f - beat) * 0.14f)
                val px = center.x + cos(ang).toFloat() * rad
                val py = size.height * 0.5f + sin(ang).toFloat() * rad * 1.15f
                // Because alpha is 0.7 times beat, the dots disappear completely whenever beat is
                // 0.
                drawCircle(Color.White.copy(alpha = 0.7f * beat), 2.5f + beat * 3f, Offset(px, py))
            }
        }

        // --- callout
        Callout(sc, local, t, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 64.dp, end = 14.dp))

    }
}

/**
 * The callout card for one scene. The whole card scales/fades in, with staggered
 * bullet rows and a "Try it" tip that pops in after them.
 */
@Composable
private fun Callout(sc: Int, local: Float, t: Float, modifier: Modifier) {
    // CALLOUTS is indexed with the same sc as SCENES, so both need an entry for every scene index.
    val scene = Intro.SCENES[sc]
    val c0 = Color(scene.c0); val c1 = Color(scene.c1)
    // Card reveal progress over 240..560 of the scene's local time.
    val k = Intro.seg(local, 240f, 560f)
    val beat = Intro.beat(t)

    Column(
        modifier = modifier
            .graphicsLayer {
                // fly in from the right with spring overshoot (translateX + 3D spin)
                translationX = (1f - easeOutBack(k)) * 220f * density
                alpha = k
                rotationY = (1f - k) * -25f          // subtle 3D spin
                // The scale is 0.96 when the card is hidden (k 0) and 1 when it is fully shown,
                // plus 0.015 per unit of beat.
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
            // Row i reveals over its own 180-unit window starting at 380 + 120 i: row 0 over 380
            // to 560, row 1 over 500 to 680, row 2 over 620 to 800. Each row fades in while
            // sliding 30 dp from the right.
            val kb = Intro.seg(local, delay, delay + 180f)
            Row(
                Modifier.padding(vertical = 2.dp).graphicsLayer {
                    alpha = kb
                    translationX = (1f - kb) * 30f * density
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // RoundedCornerShape(50) means 50 percent corners, so this 7 dp square is drawn as
                // a circular dot.
                Box(Modifier.size(7.dp).clip(RoundedCornerShape(50))
                    .background(Brush.linearGradient(listOf(c0, c1))))
                // The two leading spaces provide the gap between the dot and the text.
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
                    // The beat term is scaled by kt, so the tip does not pulse before it appears.
                    // At kt 1 the tip grows by 0.06 per unit of beat, above a base scale of 1.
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
