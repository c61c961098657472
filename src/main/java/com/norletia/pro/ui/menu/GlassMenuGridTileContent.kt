/*
 * Draws one menu grid tile: a shadowed, bordered chip that reacts to tap and long press, holding
 * an animated icon, an optional ON badge and a translated label. The label key is used as the
 * translation key, the test tag suffix, the icon style key and the key into the shared bounds map.
 * Layout records each icon's coordinates in that map, and a tap passes the same map to onTapIcon,
 * so the caller sees the most recently recorded positions. A clock value or its override drives
 * the lifted tile's wobble and the icon tilt, a shimmer animation drives the icon shine, and
 * reduced mode pins both to fixed values.
 */
package com.norletia.pro.ui.menu

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.i18n.AppLang
import com.norletia.pro.ui.components.freeRotate3d
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.TrendingPalette

import kotlin.math.sin

/** Tuile grille : icône Glass + ON optionnel + libellé (i18n). */
class GlassMenuGridTileContent(
    private val items: List<Triple<ImageVector, String, () -> Unit>>,
    private val tileShape: RoundedCornerShape,
    private val palette: TrendingPalette,
    private val onLongIcon: (String) -> Unit,
    private val onTapIcon: (String, HashMap<String, LayoutCoordinates>) -> Unit,
    private val bounds: HashMap<String, LayoutCoordinates>,
    private val lifted: String?,
    private val reduced: Boolean,
    private val clockOverride: Float?,
    private val clock: State<Float>,
    private val shimmerOverride: Float?,
    private val shimmer: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Builds the tile for items[i]; an index outside the list throws from List.get. The index also
     * offsets every animation phase, so neighbouring tiles do not move in step.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The item's own action lambda is dropped here; taps and long presses report only the
        // label key, through onTapIcon and onLongIcon.
        val (icSrc, labelKey, _) = items[i]
    // Source partagée entre le clic de la tuile et l’état pressé de l’icône.
    val interactionSource = remember { MutableInteractionSource() }
    // The same source is handed to combinedClickable, so a press anywhere on the tile makes the
    // icon draw as pressed; indication is null, so this is the only press feedback.
    val pressedIcon by interactionSource.collectIsPressedAsState()
    Column(
        Modifier.width(86.dp).fillMaxHeight()
            .freeRotate3d(key = "menu:$labelKey", scrollVertical = false, enabled = false)
            // Ombre meuble glass : teinte de palette (pas du noir dur).
            .shadow(
                elevation = 5.dp,
                shape = tileShape,
                clip = false,
                ambientColor = MenuPolish.shadow(palette),
                spotColor = MenuPolish.shadow(palette),
            )
            .menuChip(tileShape)
            .border(0.75.dp, Frost.borderSoft, RoundedCornerShape(14.dp))
            .testTag("menu_tile_$labelKey")
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClickLabel = "Open",
                onLongClick = remember(onLongIcon, labelKey) { { onLongIcon(labelKey) } },
                onClick = { onTapIcon(labelKey, bounds) },
            )
            .padding(horizontal = 5.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When MenuOn.badge returns true for this key, the ON badge is drawn over the icon.
        val on = MenuOn.badge(labelKey)
        // Box lets the badge overlap the icon instead of taking its own space in the column.
        Box {
            // Each layout pass overwrites bounds[labelKey], so two items sharing a label would
            // share one entry. The clock is read inside the layer block, so ticks redraw the layer
            // without recomposing. Shimmer wraps into one cycle, e.g. 0.95 + 2 × 0.1 = 1.15,
            // giving 0.15; shimmerOverride is used even in reduced mode.
            MenuIconTile(
                icon = icSrc,
                label = labelKey,
                size = 44,
                modifier = Modifier
                    .onGloballyPositioned { bounds[labelKey] = it }
                    .graphicsLayer(remember<GraphicsLayerScope.() -> Unit>(lifted, labelKey, reduced, clockOverride, clock, i) {
                        {
                            // Only the icon whose key equals lifted scales up and wobbles.
                            val isLifted = lifted == labelKey
                            // Reduced mode freezes t at 0, but a lifted tile still keeps a fixed
                            // angle of sin(i) × 3, about 2.52 degrees for i = 1.
                            val t = if (reduced) 0f else (clockOverride ?: clock.value)
                            // A lifted icon is drawn 10% larger.
                            val lift = if (isLifted) 1.1f else 1f
                            scaleX = lift
                            scaleY = lift
                            // The wobble stays within ±3 degrees, e.g. t = 2, i = 1 gives sin(3) ×
                            // 3 ≈ 0.42.
                            rotationZ = if (isLifted) sin(t + i) * 3f else 0f
                        }
                    }),
                styleKey = labelKey,
                pressed = pressedIcon,
                shimmerAt = { shimmerOverride ?: if (reduced) 0f else (shimmer.value + i * 0.1f) % 1f },
                tilt = remember(reduced, clockOverride, clock, i) {
                    { if (reduced) 0f else (clockOverride ?: clock.value) + i * 0.25f }
                },
            )
            if (on) {
                // The offset of 6 dp right and 4 dp up pushes the badge past the icon's top-right
                // corner.
                Text(
                    "ON",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 6.dp, y = (-4).dp)
                        .background(Color(0xFF2E7D32), RoundedCornerShape(6.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                        .testTag("menu_on_$labelKey"),
                    color = Color.White,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Fixed 7 dp gap between the icon and its label.
        Spacer(Modifier.height(7.dp))
        // The label is looked up by key and can wrap to two centred lines.
        Text(
            text = AppLang.t(labelKey),
            color = menuInk(),
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.1.sp,
            textAlign = TextAlign.Center,
            lineHeight = 13.5.sp,
            maxLines = 2,
        )
    }
    }
}
