package com.norletia.pro.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.norletia.pro.ui.theme.AdaptiveLogo
import com.norletia.pro.ui.theme.TrendingPalette
import java.util.Random
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun LiveBlend(palette: TrendingPalette, modifier: Modifier = Modifier) {
    // Single cheap loop drives the ambient field; phase wraps smoothly.
    val anim = rememberInfiniteTransition(label = "liveBlend")
    // 6.2832 is about 2π, so the phase makes one full turn every 30 s and the restart back to 0
    // lands on the same cos/sin values, with no visible jump.
    val p by anim.animateFloat(
        initialValue = 0f, targetValue = 6.2832f,
        animationSpec = infiniteRepeatable(tween(30000, easing = LinearEasing), RepeatMode.Restart),
        label = "p"
    )

    // Colour-over-time: t lerps start->end over 9s, then random targets are reseeded.
    val rnd = remember { Random() }
    // Random hue, saturation from 0.18 to 0.32, and full value give pale pastels that read well
    // under Screen blending.
    fun misti() = Color(android.graphics.Color.HSVToColor(floatArrayOf(rnd.nextFloat() * 360f, rnd.nextFloat() * 0.14f + 0.18f, 1f)))
    val start = remember { mutableStateListOf(misti(), misti(), misti()) }
    val end = remember { mutableStateListOf(misti(), misti(), misti()) }
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        t.snapTo(0f)
        while (true) {
            t.animateTo(1f, tween(9000, easing = LinearEasing))
            // Each new start is the old end, so snapping t back to 0 starts the next morph exactly
            // where the last one stopped.
            for (i in 0..2) { start[i] = end[i]; end[i] = misti() }
            t.snapTo(0f)
        }
    }
    // Blend the time-morphing "living" tint with the palette's secondary colour, vivided,
    // so the background stays alive *and* on-theme + bright.
    val secTint by animateColorAsState(palette.secondary, tween(800), label = "liveTheme")
    // The loops are keyed on Unit and never restart, so they read the latest animated tint through
    // this holder.
    val tintNow = rememberUpdatedState(secTint)

    // Mirror the blend to the top mark (throttled) so the logo stays harmonized + alive.
    LaunchedEffect(Unit) {
        while (true) {
            val f = t.value
            val liveTint = lerp(start[0], end[0], f)
            // Only blob 0's colour is mirrored, weighted 25% toward the theme tint, against 18% in
            // the background.
            val blended = lerp(liveTint, tintNow.value, 0.25f)
            val natural = LiveHomeTint.vivid(blended)
            // Only publish when the colour moved noticeably.
            val last = AdaptiveLogo.homeLiveColor
            // Publishes when the summed channel change exceeds 0.012, for example 0.005 + 0.005 +
            // 0.003 = 0.013.
            if (last == null ||
                abs(last.red - natural.red) + abs(last.green - natural.green) + abs(last.blue - natural.blue) > 0.012f
            ) {
                AdaptiveLogo.homeLiveColor = natural
            }
            delay(250)
        }
    }
    // Clears the shared colour when this leaves composition, so the logo does not keep a stale
    // tint.
    DisposableEffect(Unit) { onDispose { AdaptiveLogo.homeLiveColor = null } }

    Canvas(modifier) {
        val tv = t.value
        val tint = tintNow.value
        // Each colour is a light colour-over-time morph, lerped toward the theme
        // tint so the background hue stays on the palette.
        val c0 = lerp(lerp(start[0], end[0], tv), tint, 0.18f)
        val c1 = lerp(lerp(start[1], end[1], tv), tint, 0.18f)
        val c2 = lerp(lerp(start[2], end[2], tv), tint, 0.18f)
        val w = size.width; val h = size.height
        val r = maxOf(w, h) * 0.60f
        val cols = arrayOf(c0, c1, c2)
        for (i in 0..2) {
            val c = cols[i]
            // 2.094 is about 2π/3.
            val a = p + i * 2.094f                  // three blobs ~120deg apart
            val cx = (cos(a) * 0.36f + 0.5f) * w
            // The 0.8 factor gives y a different rate from x, so the paths are not circles.
            // Centres stay within 0.14–0.86 of the width and 0.12–0.78 of the height.
            val cy = (sin(a * 0.8f) * 0.33f + 0.45f) * h
            drawCircle(
                Brush.radialGradient(listOf(c.copy(alpha = 0.34f), Color.Transparent), center = Offset(cx, cy), radius = r),
                radius = r, center = Offset(cx, cy),
                blendMode = BlendMode.Screen                 // mix by lightening
            )
        }
    }
}
