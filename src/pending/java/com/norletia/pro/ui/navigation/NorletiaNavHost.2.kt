package com.norletia.pro.ui.navigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.GlassGlyph
import com.norletia.pro.ui.glass.GlassPalette
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.WorldStyles

// Outline ink on the opposite side of the hue wheel; grey accents get a white outline.
fun navOutlineInk(accent: Color): Color {
    val out = FloatArray(3)
    android.graphics.Color.colorToHSV(accent.toArgb(), out)
    val sat = out[1]
    // Saturation under 0.08 counts as grey, because the hue of such a colour is too faint to
    // oppose.
    val isGray = sat < 0.08f
    // The outline takes the accent's hue turned 180 degrees at full value, so a hue of 300 gives
    // 120. Saturation is 0.38, or 0 for grey accents, which makes the outline white.
    val opp = floatArrayOf((out[0] + 180f) % 360f, if (isGray) 0f else 0.38f, 1f)
    return Color(android.graphics.Color.HSVToColor(opp)).copy(alpha = 0.96f)
}

/**
 * Alpha falls from 0.34 through 0.28 to 0.22, and the middle stop sits halfway between primary and
 * deep.
 */
fun navGlassStops(primary: Color, deep: Color): List<Color> = listOf(
    primary.copy(alpha = 0.34f),
    lerpColor(primary, deep, 0.5f).copy(alpha = 0.28f),
    deep.copy(alpha = 0.22f),
)

/**
 * The tint is mixed 30% into the backdrop before the check, and dark ink is chosen only when that
 * mix's luminance is above 0.55.
 */
fun navNeedsDarkInk(backdrop: Color, tint: Color): Boolean =
    lerp(backdrop, tint, 0.3f).luminance() > 0.55f

private fun lerpColor(a: Color, b: Color, t: Float): Color = lerp(a, b, t)

@Composable
private fun MetalNavIcon(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    count: Int? = null,
    incognito: Boolean = false,
    ink: Color? = null,
) {
    val p = ActiveTrendingTheme.palette
    val popInk = Frost.popInk
    val iconPx = if (count != null) 26.dp else 22.dp
    // A selected badged icon grows to 26 + 4 = 30dp, which still fits inside the 36dp box.
    val bloomPx = if (selected) iconPx + 4.dp else iconPx + 2.dp
    val tint = if (incognito) Color(0xFFB266FF) else Frost.navNeon(selected)
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(36.dp),
            contentAlignment = Alignment.Center,
        ) {
            val world = WorldStyles.active
            // A themed world replaces the icon with its own glyph, except on badged items.
            if (world != null && count == null) {
                val glyph = world.glyphFor(label)
                Text(
                    text = glyph,
                    fontSize = 18.sp,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        // The glyph text is announced as the label rather than as its characters.
                        contentDescription = label
                    },
                )
                if (label == "Back" || label == "Forward") {
                    val arrow = if (label == "Back") "\u2039" else "\u203a"
                    Text(
                        text = arrow,
                        color = tint,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.align(
                            if (label == "Back") Alignment.CenterStart else Alignment.CenterEnd,
                        ),
                    )
                }
            } else {
                GlassGlyph(
                    icon,
                    label,
                    Modifier.size(bloomPx),
                    GlassPalette.pair(icon.name, label),
                )
            }
            if (count != null) {
                // Counts from 10 to 99 use 10sp, counts above 99 become "99+" at 8sp, and all
                // others use 12sp.
                val wide = count > 9
                val short = count > 99
                val shortLabel = when {
                    short -> "99+"
                    else -> count.toString()
                }
                Text(
                    text = shortLabel,
                    color = Color(0xFF2A3342),
                    fontSize = when {
                        short -> 8.sp
                        wide -> 10.sp
                        else -> 12.sp
                    },
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}
