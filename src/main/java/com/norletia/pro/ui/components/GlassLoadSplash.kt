package com.norletia.pro.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.home.HomeIcons
import com.norletia.pro.ott.OttIcons

/**
 * Full-screen loading splash shown when the user opens an app. Soft gradient
 * backdrop + the app's brand mark framed by an animated gradient ring.
 *
 * The brand mark is resolved asynchronously: if the favicon isn't in the icon
 * cache yet, this composable asks [OttIcons] to fetch it and shows it once it
 * is cached; until then the host's first letter or digit is shown instead.
 */
@Composable
fun GlassLoadSplash(host: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val base = remember(host) {
        if (host.isBlank()) null else "https://$host/".let { HomeIcons.siteKey(it) }
    }
    // Resolve (fetch + cache) the site's real favicon if missing, so the splash
    // can show the actual app icon on a fresh/empty cache.
    if (base != null) {
        // Keyed on base, so a new host starts a new fetch. runCatching swallows failures, which
        // leaves the letter fallback showing.
        LaunchedEffect(base) {
            runCatching { OttIcons.ensureUrl(ctx, base, "https://$host/", scope) }
        }
    }
    // Read straight from the cache on every composition. While this is null, the disc shows the
    // host's initial instead.
    val icon: Bitmap? = if (base != null) OttIcons.icons[base] else null

    val spin = androidx.compose.animation.core.rememberInfiniteTransition(label = "spin")
    // One full turn every 1100 ms. Linear easing keeps the speed constant, and since 360° looks
    // the same as 0°, the restart has no visible jump.
    val angle by spin.animateFloat(
        0f, 360f,
        androidx.compose.animation.core.infiniteRepeatable(
            androidx.compose.animation.core.tween(1100, easing = androidx.compose.animation.core.LinearEasing)
        ),
        label = "a"
    )

    // Soft frosted backdrop — subtle vertical gradient.
    val bg = Brush.verticalGradient(
        listOf(Color(0xFFF4FBFD), Color(0xFFE3F4F8), Color(0xFFF7FBFF))
    )
    val boxMod = modifier
        .fillMaxSize()
        .background(bg)
        .testTag("glass_load_splash")

    Box(boxMod, contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Hero mark area: an 120dp holder with the spinning ring behind
            //    a steady 66dp icon disc ──
            Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
                // Soft outer halo (translucent, fading out towards the edge).
                androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
                    // The halo fills the 120dp holder, with a 60dp radius fading to fully
                    // transparent at the edge.
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(
                                Color(0x5531D0DE),
                                Color(0x0031D0DE)
                            ),
                            center = center, radius = size.minDimension / 2f
                        ),
                        radius = size.minDimension / 2f
                    )
                }
                // Spinning gradient ring — its own layer, 7dp stroke with
                //    round caps.
                androidx.compose.foundation.Canvas(
                    modifier = Modifier
                        .size(96.dp)
                        .rotate(angle)
                ) {
                    // A stroke is centred on its path, so the bounds are inset by half the stroke
                    // to keep it inside the canvas. For a 96dp canvas with a 7dp stroke, the arc
                    // bounds are 89dp at a 3.5dp inset, and the track radius is 44.5dp.
                    val stroke = 7.dp.toPx()
                    val inset = stroke / 2f

                    // Faint full track so the sweep has a rail behind it.
                    drawCircle(
                        color = Color(0x3312A4B4),
                        radius = (size.minDimension - stroke) / 2f,
                        style = Stroke(width = stroke)
                    )

                    // The sweep gradient starts at 0°, the same angle as the arc, so the
                    // transparent first stop makes the arc's tail fade in.
                    val sweep = Brush.sweepGradient(
                        listOf(
                            Color(0x0012A4B4),
                            Color(0xFF5EE0EA),
                            Color(0xFF12A4B4),
                            Color(0xFF0B7F9A)
                        )
                    )
                    // A 300° arc leaves a 60° gap. The ring is turned by the rotate modifier
                    // rather than by startAngle, so the gradient turns with the arc.
                    drawArc(
                        brush = sweep,
                        startAngle = 0f,
                        sweepAngle = 300f,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - stroke, size.height - stroke),
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )
                    // A short brighter highlight on top of the ring.
                    drawArc(
                        color = Color(0x99FFFFFF),
                        startAngle = 200f,
                        sweepAngle = 60f,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - stroke, size.height - stroke),
                        style = Stroke(width = stroke / 3f, cap = StrokeCap.Round)
                    )
                }
                // Inner glass disc holding the brand icon / initial — solid,
                // shaded, no border so the spinning arc and icon never overlap.
                Box(
                    Modifier
                        .size(66.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.White, Color(0xFFE6F7FA))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    if (icon == null) {
                        val letter = host.firstOrNull { it.isLetterOrDigit() }
                            ?.uppercaseChar()?.toString() ?: "•"
                        Text(
                            letter,
                            color = Color(0xFF12A4B4),
                            fontSize = 28.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    } else {
                        // The 40dp image inside the 66dp disc leaves a margin. Fit keeps a
                        // non-square favicon whole instead of cropping it.
                        Image(
                            bitmap = icon.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // A blank host falls back to a generic label instead of "Opening …".
            Text(
                if (host.isNotBlank()) "Opening $host…" else "Loading…",
                color = Color(0xFF3A5568),
                fontSize = 14.sp
            )
        }
    }
}
