/*
 * Draws menu icon tiles and a full-screen overlay in which a tapped tile lifts toward the upper
 * middle of the screen. MenuIconTile chooses one visual for its content: a reference image, caller
 * content, a glass glyph or the active world's text glyph. It also publishes the glyph name and
 * label through two custom semantics keys. MenuHoloLift drives two Animatables, lift progress and
 * spin, from a LaunchedEffect keyed on opening. Both the beam Canvas and the floating MenuIconTile
 * read those values, along with a clock value that grows about one unit per second.
 */
package com.norletia.pro.ui.menu

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.norletia.pro.ui.glass.GlassGlyph
import com.norletia.pro.ui.glass.GlassPalette
import com.norletia.pro.ui.glass.RefIcons
import com.norletia.pro.ui.theme.WorldStyles

import kotlinx.coroutines.launch

/**
 * Menü ikon tile'ları ve holo-lift uçuşu.
 */

/**
 * Tek ikon tile'ı. [pressed] true iken tile hafifçe küçülür.
 * [shimmerAt] ve [tilt] çağıran tarafından verilir.
 */
@Composable
fun MenuIconTile(
    icon: ImageVector,
    label: String,
    size: Int,
    modifier: Modifier = Modifier,
    /**
     * Renk gradyanının türetildiği anahtar; verilmezse [label].
     */
    styleKey: String = label,
    pressed: Boolean = false,
    shimmerAt: () -> Float = { -1f },
    tilt: () -> Float = { 0f },
    // Işık yoğunluğu.
    glow: Float = 0.55f,
    // Verilirse kart zemini üzerinde glif yerine bu composable çizilir.
    content: (@Composable () -> Unit)? = null,
    // Verilirse gradyan olarak doğrudan kullanılır (tema atlanır).
    colors: Pair<Color, Color>? = null,
) {
    // A null active world selects the glass-glyph branch below; otherwise the world's text glyph
    // is used.
    val world = WorldStyles.active
    val gradient = colors ?: if (world != null) {
        val p = world.primary
        val s = (styleKey.hashCode() and 0xFF) / 255f * 0.5f
        val top = lerp(p, world.neon, s)
        val bot = lerp(p, Color.Black, 0.35f)
        top to bot
    } else MenuIconStyle.gradient(styleKey)
    // Corner radius is 31% of the side, so a 58dp tile gets about 18dp; the radius is only used by
    // the card styling for custom content.
    val corners = (size * 0.31f).dp

    // Basılma animasyonu: sert yay.
    val press by animateFloatAsState(
        if (pressed) 1f else 0f,
        spring(dampingRatio = 0.55f, stiffness = Spring.StiffnessHigh),
        label = "press"
    )

    // Semantics comes first so the glyph name (or "custom") and label are exposed however the tile
    // is styled. The card modifiers run shadow, background, border, then clip, so the clip trims
    // only the content drawn inside.
    Box(
        modifier = modifier
            .size(size.dp)
            .semantics {
                set(MenuGlyphKey, if (content != null) "custom" else icon.name)
                set(MenuGlyphLabelKey, label)
            }
            .graphicsLayer {
                // basınca hafif iç çökme — dokunmatik geri-çekilme hissi
                val s = 1f - press * 0.1f
                // At full press the tile scales to 0.9. The 0.55 damping ratio is underdamped, so
                // the scale can briefly pass 0.9 or 1 while it settles.
                scaleX = s; scaleY = s
            }
            .then(
                if (content != null) Modifier
                    // Özel içerik için kart zemini: gölge, yarı saydam beyaz
                    // zemin ve ince kenarlık.
                    .shadow(
                        elevation = 4.dp,
                        shape = RoundedCornerShape(corners),
                        clip = false,
                        ambientColor = Color(0xFF5C7491),
                        spotColor = Color(0xFF5C7491),
                    )
                    .background(Color.White.copy(alpha = 0.82f), RoundedCornerShape(corners))
                    .border(
                        0.75.dp,
                        Color(0x66A9C4DD),
                        RoundedCornerShape(corners)
                    )
                    .clip(RoundedCornerShape(corners))
                else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Öncelik: referans görsel → özel içerik → cam glif (dünya yoksa) →
        // dünyanın tipografik glifi.
        val refImg = if (content != null) 0 else RefIcons.res(icon.name, label)
        // Custom content forces refImg to 0, so it skips the reference lookup and wins over any
        // reference image; 0 from RefIcons.res means no image.
        when {
            refImg != 0 -> {
                // The reference image fills 92% of the tile.
                androidx.compose.foundation.Image(
                    painter = androidx.compose.ui.res.painterResource(refImg),
                    contentDescription = label,
                    modifier = Modifier.size((size * 0.92f).dp),
                )
            }
            content != null -> content()
            // The glass glyph uses 78% of the tile and takes its colour pair from the icon name
            // and label.
            world == null -> GlassGlyph(
                icon,
                label,
                Modifier.size((size * 0.78f).dp),
                GlassPalette.pair(icon.name, label),
            )
            else -> Text(
                text = world.glyphFor(label),
                fontSize = (size * 0.46f).sp,
            )
        }
    }
}

/**
 * These keys carry the values set in MenuIconTile's semantics block, so a tile can be found in the
 * semantics tree by glyph or label.
 */
val MenuGlyphKey = androidx.compose.ui.semantics.SemanticsPropertyKey<String>("MenuGlyph")
val MenuGlyphLabelKey = androidx.compose.ui.semantics.SemanticsPropertyKey<String>("MenuGlyphLabel")

/**
 * Holo-lift uçuşu: dokunulan tile'dan ekranın üst-ortasına büyüyerek ve
 * dönerek kalkar; altında ışın huzmesi, üzerinde scan satırları çizilir.
 * [opening] false olunca geri iner ve ardından [onDropped] çağrılır.
 * [reduced] ise animasyon yapılmaz. İkona dokunma [onTap], dışına dokunma
 * [onOutside] çağırır.
 */
@Composable
fun MenuHoloLift(
    icon: ImageVector,
    label: String,
    from: Rect,
    screen: Size,
    opening: Boolean,
    reduced: Boolean,
    onDropped: () -> Unit,
    onTap: () -> Unit,
    onOutside: () -> Unit,
) {
    // With reduced, progress starts at 1, so the icon appears already at the target; closing then
    // calls onDropped without animating back.
    val p = remember { Animatable(if (reduced) 1f else 0f) } // 0: cepte, 1: havada

    // y-ekseni tam devirler — kapanışta en yakın 360'a oturup düz iner
    val spin = remember { Animatable(0f) }
    // Keying on opening cancels the running branch when it flips, including the endless spin loop;
    // the closing branch starts from whatever p and spin were left at.
    LaunchedEffect(opening) {
        if (opening) {
            // In reduced mode p is already 1 and spin stays 0, so nothing runs.
            if (reduced) return@LaunchedEffect
            // Açılış: holo havaya kalkarken aynı anda tam bir devir döner.
            kotlinx.coroutines.coroutineScope {
                // coroutineScope returns only after both the lift spring and the 950 ms spin tween
                // finish.
                launch { p.animateTo(1f, spring(0.72f, 260f)) }
                launch { spin.animateTo(360f, tween(950, easing = FastOutSlowInEasing)) }
            }
            // Snapping 360 to 0 looks the same but keeps spin within 0..360, which the closing
            // check depends on.
            spin.snapTo(0f)
            // Havadayken yavaşça sürekli döner.
            while (true) {
                // Each idle revolution takes 6000 ms at constant speed; the loop ends only when
                // the effect is cancelled.
                spin.animateTo(
                    360f,
                    tween(6000, easing = androidx.compose.animation.core.LinearEasing),
                )
                spin.snapTo(0f)
            }
        } else {
            // Kapanış: en yakın tam devire oturup tile'a iner, sonra bırakılır.
            if (!reduced) kotlinx.coroutines.coroutineScope {
                // The spin settles on the nearer full turn: 250 goes forward to 360, 100 goes back
                // to 0, both in 260 ms while p lands in parallel.
                launch { spin.animateTo(if (spin.value > 180f) 360f else 0f, tween(260)) }
                p.animateTo(0f, spring(0.85f, 380f))
            }
            // This runs only after both closing animations complete; if opening turns true again
            // first, the effect is cancelled and onDropped is skipped.
            onDropped()
        }
    }

    // t runs from 0 to 1000 over 1,000,000 ms, so it advances one unit per second and jumps back
    // to 0 about every 16.7 minutes.
    val tr = rememberInfiniteTransition("holo")
    val t by tr.animateFloat(
        0f, 1000f,
        infiniteRepeatable(
            tween(1_000_000, easing = androidx.compose.animation.core.LinearEasing),
            RepeatMode.Restart,
        ),
        label = "t",
    )

    val density = LocalDensity.current
    // This is the icon's unscaled side in pixels; at density 2.75 it is 159.5 px.
    val tilePx = with(density) { 58.dp.toPx() }
    val targetX = screen.width / 2
    // The lift target is horizontally centred, 36% of the way down the screen.
    val targetY = screen.height * 0.36f

    // The outer Box covers the whole screen so taps away from the icon reach onOutside.
    Box(
        Modifier
            .fillMaxSize()
            .holoTap(onOutside)
    ) {
        // holo-ışın gövdesi, halolar ve parçacıklar
        Canvas(Modifier.fillMaxSize()) {
            // Linear blend from the source tile centre to the target; at p = 0.5 it is the
            // midpoint. The underdamped lift spring can push p slightly past 1.
            val x = from.center.x + (targetX - from.center.x) * p.value
            val y = from.center.y + (targetY - from.center.y) * p.value
            // The drawn size grows from 1× to 1.6×. tile is half that size, for example 128 px
            // when tilePx is 160 and p is 1.
            val s = 1f + p.value * 0.6f
            val tile = tilePx * s * 0.5f
            // arka karartma
            drawRect(Color(0xFF020617).copy(alpha = 0.32f * p.value))
            // ışın kadehi: tile'dan aşağı yayılan konik huzme
            val cone = Path().apply {
                // The cone is a trapezoid: its top edge spans one tile width, 0.9 tile below the
                // centre; its bottom edge spans 3.8 tiles, 5.2 tiles below.
                moveTo(x - tile * 0.5f, y + tile * 0.9f)
                lineTo(x + tile * 0.5f, y + tile * 0.9f)
                lineTo(x + tile * 1.9f, y + tile * 5.2f)
                lineTo(x - tile * 1.9f, y + tile * 5.2f)
                close()
            }
            // Every alpha here is multiplied by p, so the beam is invisible while the icon sits in
            // its tile.
            drawPath(
                cone,
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF67E8F9).copy(alpha = 0.32f * p.value),
                        Color(0xFFA855F7).copy(alpha = 0.10f * p.value),
                        Color.Transparent,
                    ),
                    startY = y + tile,
                    endY = y + tile * 5.2f,
                )
            )
            // ışın tabanında parlayan küre
            drawCircle(
                Color(0xFF67E8F9).copy(alpha = p.value * 0.85f),
                radius = tile * 0.42f, center = Offset(x, y + tile * 5.0f),
                alpha = 0.35f,
            )
            // iki renkli salınan halo
            val rot = t
            // The first halo drifts sideways by up to 0.25 tile. Because t counts seconds,
            // sin(t·1.3) repeats about every 4.8 s; the brush and circle share one centre so the
            // gradient fades out at the rim.
            val hr = listOf(
                Color(0xFF22D3EE).copy(alpha = 0.55f * p.value), Color.Transparent
            )
            drawCircle(
                Brush.radialGradient(
                    hr,
                    center = Offset(x - tile * 0.25f * kotlin.math.sin(rot * 1.3f), y),
                    radius = tile * 2.4f,
                ),
                radius = tile * 2.4f, center = Offset(x - tile * 0.25f * kotlin.math.sin(rot * 1.3f), y),
            )
            // The second halo swings up to 0.3 tile with phase offset 1, repeats about every 5.7
            // s, and sits 0.2 tile lower.
            val hr2 = listOf(
                Color(0xFFE879F9).copy(alpha = 0.45f * p.value), Color.Transparent
            )
            drawCircle(
                Brush.radialGradient(
                    hr2,
                    center = Offset(x + tile * 0.3f * kotlin.math.sin(rot * 1.1f + 1f), y + tile * 0.2f),
                    radius = tile * 2.1f,
                ),
                radius = tile * 2.1f, center = Offset(x + tile * 0.3f * kotlin.math.sin(rot * 1.1f + 1f), y + tile * 0.2f),
            )
            // ışın boyunca yükselen parçacıklar
            if (!reduced) {
                // The 18 particles are skipped in reduced mode.
                repeat(18) { i ->
                    val fall = ((t * 0.35f + i * 0.137f) % 1f)
                    // Particles are staggered 0.137 of a cycle apart, and each cycle lasts about
                    // 2.86 s. fall 0 puts a particle at the orb, 5 tiles below centre, and fall 1
                    // puts it 0.6 tile above centre.
                    val py = y + tile * 5.0f - fall * tile * 5.6f
                    // Sideways spread scales from 1.8 tile at the orb down to 0.6 tile at the top,
                    // so the stream narrows as it rises.
                    val jx = x + kotlin.math.sin(i * 2.3f + t * 0.8f) * tile * (0.6f + (1f - fall) * 1.2f)
                    // Radius cycles through 0.96, 1.76 and 2.56 dp by i % 3. sin(π·fall) fades
                    // each particle in and out, reaching 0 at both ends; the clamp keeps alpha
                    // valid if p undershoots below 0.
                    drawCircle(
                        if (i % 2 == 0) Color(0xFF67E8F9) else Color(0xFFF0ABFC),
                        radius = (1.2f + i % 3) * density.density * 0.8f,
                        center = Offset(jx, py),
                        alpha = (kotlin.math.sin(fall * kotlin.math.PI.toFloat()) * (p.value * 0.85f)).coerceIn(0f, 1f),
                    )
                }
            }
        }

        // ikon: büyüyerek havaya, dönerek uçar, "scan" dokusu üzerinde
        Box(
            Modifier
                .size(58.dp)
                .graphicsLayer {
                    // Uses the same blend as the Canvas so the icon stays on the beam.
                    val x = from.center.x + (targetX - from.center.x) * p.value
                    val y = from.center.y + (targetY - from.center.y) * p.value
                    // The Box is placed at the parent's top-left, so subtracting half the tile
                    // centres it on (x, y).
                    translationX = x - tilePx / 2f
                    translationY = y - tilePx / 2f
                    // This starts the 58dp icon at the source tile's width: a 116 px tile over 160
                    // px gives 0.725, clamped to 0.5..1.5.
                    val fit = (from.width / tilePx).coerceIn(0.5f, 1.5f)
                    // The scale blends from fit toward 1.6; with fit 0.725 and p 0.5 it is 1.1625.
                    val baseS = fit * (1f - p.value) + p.value * 1.6f
                    scaleX = baseS; scaleY = baseS
                    rotationY = spin.value
                    // A larger camera distance flattens the perspective while the layer turns
                    // about the Y axis.
                    cameraDistance = density.density * 14f
                }
                .holoTap(onTap)
                .drawWithContent {
                    // The content is drawn first so the scan lines overlay it; because this sits
                    // after graphicsLayer, the lines scale and rotate with the icon.
                    drawContent()
                    // hızlı scan satırı
                    val tt = t
                    val step = 3.dp.toPx()
                    // The lines are 3dp apart, and their offset moves 18 px per second, wrapping
                    // every step, so they appear to scroll downward.
                    var ty = (tt * 18f) % step
                    // This fills the unscaled 58dp height, about 19 to 20 lines.
                    while (ty < size.height) {
                        drawLine(
                            Color(0xFF67E8F9).copy(alpha = 0.16f * p.value),
                            Offset(0f, ty), Offset(size.width, ty), strokeWidth = 1f,
                        )
                        ty += step
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // tilt, y-ekseni dönüş açısından türetilir
            MenuIconTile(
                icon = icon,
                label = label,
                size = 58,
                tilt = { ((spin.value + 90f) % 180f - 90f) / 7.5f },
                glow = 1f,
            )
        }
    }
}

/**
 * Keying pointerInput on the callback restarts the detector whenever a new lambda arrives, so the
 * latest onTap is called.
 */
private fun Modifier.holoTap(onTap: () -> Unit) = this.pointerInput(onTap) {
    detectTapGestures(onTap = { onTap() })
}
