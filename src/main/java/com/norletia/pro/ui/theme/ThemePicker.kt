/*
 * Shows a full-width dialog for choosing a palette from TrendingPalettes.premiumCycle and for
 * switching automatic theme rotation on or off. ThemePickerDialog reads the stored rotation flag
 * through ThemeRotation.enabled, keeps a local copy for the switch, and writes each change back
 * with ThemeRotation.set. Each grid tile is a ThemePreviewCard that paints the palette's gradient,
 * a cached sheen and glow, sample text and a pill, and reports taps as a palette id through
 * onPick. The dialog never changes currentId itself, so the selection ring moves only when the
 * caller recomposes it with the new id.
 */
package com.norletia.pro.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.norletia.pro.ui.overlay.Dialog

/**
 * Theme picker dialog with a live preview grid. Each card shows the palette's gradient,
 * sample text in the palette's text colors, and a small glossy pill so the user can see
 * the palette applied.
 */
@Composable
fun ThemePickerDialog(
    currentId: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The same list drives the grid items and the count shown in the subtitle, so the two always
    // agree.
    val palettes = TrendingPalettes.premiumCycle
    // The context is needed only to read and write the rotation flag.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Persisted auto-rotate toggle.
    var rotate by remember { mutableStateOf(ThemeRotation.enabled(context)) }
    // Turning off usePlatformDefaultWidth drops the platform's default width limit, so the card
    // below can span the window less its 12dp margin.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The first padding sits outside the clip and acts as the outer margin. The background
        // comes after the clip so its corners are rounded, and the second padding insets the
        // content by 14dp.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFFDFEFF))
                .padding(14.dp)
        ) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Themes",
                        color = Color(0xFF0A1F3D),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Built from palettes.size, so with 12 palettes it reads "12 glossy themes ·
                    // tap to apply".
                    Text(
                        "${palettes.size} glossy themes · tap to apply",
                        color = Color(0xFF4F5D6E),
                        fontSize = 12.sp
                    )
                }
                TextButton(onClick = onDismiss) { Text("Done") }
            }
            // Auto-rotate every 15 min.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Change theme automatically every 15 min",
                    color = Color(0xFF0A1F3D),
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f)
                )
                // Local state is set first so the switch redraws at once, then the value is
                // persisted. Without the local var the switch would keep showing the value read
                // when the dialog opened.
                Switch(checked = rotate, onCheckedChange = {
                    rotate = it
                    ThemeRotation.set(context, it)
                })
            }
            // Adaptive sizing fits as many columns of at least 104dp as the width allows. On a
            // 412dp-wide window the grid gets 412 − 24 − 28 = 360dp, and (360 + 10) / (104 + 10) ≈
            // 3.2 gives 3 columns of about 113dp each. The fixed 520dp height makes the grid
            // scroll inside the dialog.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 104.dp),
                modifier = Modifier.fillMaxWidth().height(520.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keys must be unique palette ids for the lazy grid. Selection compares each tile
                // with the id returned by TrendingPalettes.byId(currentId), not with currentId
                // itself, so the highlighted tile is whichever palette that lookup resolves to.
                items(palettes, key = { it.id }) { p ->
                    val selected = p.id == TrendingPalettes.byId(currentId).id
                    // A tap only reports the id. The dialog stays open until the caller dismisses
                    // it.
                    ThemePreviewCard(
                        p = p,
                        selected = selected,
                        onClick = { onPick(p.id) }
                    )
                }
            }
        }
    }
}

/* ── Single preview tile ─────────────────────────────────────── */

@Composable
fun ThemePreviewCard(
    p: TrendingPalette,
    selected: Boolean,
    onClick: () -> Unit
) {
    // One shape serves both the clip and the border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(16.dp)
    // The clickable wraps the whole column, so tapping the caption under the preview also picks
    // the palette. A blank name in the caption falls back to TrendingPalettes.displayName(p.id).
    Column(
        Modifier
            .clickable(onClick = onClick)
    ) {
        // Preview surface: a mini "app card" painted with the palette.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.8f)
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(p.gradientTop, p.gradientMid, p.gradientBottom)
                    )
                )
                .drawWithCache {
                    // Overlay the glossy sheen.
                    val sheen = Brush.linearGradient(
                        colorStops = arrayOf(
                            0f to Color.White.copy(alpha = 0.42f),
                            0.40f to Color.White.copy(alpha = 0.06f),
                            0.50f to Color.Transparent
                        ),
                        start = Offset.Zero,
                        end = Offset(size.width, size.height)
                    )
                    // Soft highlight in the metal glow color.
                    val glow = Brush.radialGradient(
                        colorStops = arrayOf(
                            0f to p.metalGlow.copy(alpha = 0.55f),
                            1f to Color.Transparent
                        ),
                        center = Offset(size.width * 0.3f, 0f),
                        radius = size.width * 0.8f
                    )
                    // drawWithCache rebuilds the brushes only when the tile size changes. Because
                    // it follows background in the chain, onDrawBehind paints over the gradient
                    // but under the text. The sheen runs diagonally from the top-left corner: 42%
                    // white at the corner, 6% at 40% of the way, and fully clear from the midpoint
                    // on.
                    onDrawBehind {
                        // The sheen is drawn before the glow, so the glow tints over it. On a
                        // 113dp-wide tile the glow is centered about 34dp from the left on the top
                        // edge with a radius of about 90dp. The border and the 8dp padding come
                        // later in the chain, so the outline draws over both layers and the
                        // content is inset inside it.
                        drawRect(brush = sheen)
                        drawRect(brush = glow)
                    }
                }
                .border(
                    width = if (selected) 3.dp else 1.dp,
                    color = if (selected) p.primary else Color(0x22000000),
                    shape = shape
                )
                .padding(8.dp)
        ) {
            // Sample content: headline in textPrimary, body in textMuted, glossy mini button.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceBetween keeps "Aa" at the top and pushes the sample text and pill to the
                // bottom of the tile.
                Text(
                    "Aa",
                    color = p.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Column {
                    Text(
                        "Sample text",
                        color = p.textMuted,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                    Spacer(Modifier.height(4.dp))
                    // Every pill stop passes through Gloss.readableUnderWhite. The top stop is
                    // then moved 18% toward white by lerpWhite, so a channel at 0.5 becomes 0.5 +
                    // 0.18 × 0.5 = 0.59 and gives a lighter highlight over the primary and deep
                    // stops.
                    Box(
                        Modifier
                            .width(54.dp)
                            .height(16.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        lerpWhite(Gloss.readableUnderWhite(p.primary)),
                                        Gloss.readableUnderWhite(p.primary),
                                        Gloss.readableUnderWhite(p.deep)
                                    )
                                )
                            )
                    )
                }
            }
            // Selected tick
            if (selected) {
                // Aligned TopEnd inside the padded box, so the tick sits 8dp in from the tile's
                // corner, inside the border.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(p.primary),
                    contentAlignment = Alignment.Center
                ) {
                    Text("✓", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Caption
        Text(
            if (p.name.isBlank()) TrendingPalettes.displayName(p.id) else p.name,
            color = Color(0xFF0A1F3D),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 2.dp, top = 4.dp)
        )
    }
}

/** Small helper: blend a color toward white for highlight stops. */
private fun lerpWhite(c: Color): Color = androidx.compose.ui.graphics.lerp(c, Color.White, 0.18f)
