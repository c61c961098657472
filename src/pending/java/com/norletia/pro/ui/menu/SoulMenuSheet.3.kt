package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.diagnostics.SafeEntry
import com.norletia.pro.license.Usage
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import java.util.concurrent.CancellationException

/** Records the label as recently used, unless it is excluded, and saves the list. */
internal fun markUsed(app: Application, recent: MutableState<List<String>>, label: String) {
    // Excluded labels neither move in the recent list nor trigger a save.
    if (label in MenuRecent.EXCLUDE) return
    setRecent(recent, MenuRecent.push(readRecent(recent), label))
    // This reads the state again so the saved list is the one just pushed.
    MenuRecent.save(app, readRecent(recent))
}

/** Runs the menu action with the given label and records it as recently used. */
internal fun runMenuItem(
    items: List<Triple<ImageVector, String, () -> Unit>>,
    app: android.app.Application,
    recent: MutableState<List<String>>,
    model: BrowserViewModel,
    label: String
) {
    // An unknown label does nothing: no recent entry, no usage count, no action.
    val hit = items.firstOrNull { it.second == label } ?: return
    // The label is recorded before the action runs, so an action that fails still shows up as
    // recent.
    markUsed(app, recent, label)
    val entry = SafeEntry
    val toast: (String) -> Unit = { m -> model.toast(m) }
    // Contain: a failing usage count or action must never crash the menu.
    try {
        // The usage count runs first. If it throws, the action is skipped and the failure goes to
        // SafeEntry.
        Usage.hit(entry.appContext, label)
        hit.third()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled caller stays cancelled instead of being reported
        // as a failed menu action.
        throw e
    } catch (e: Exception) {
        entry.failed(label, e, toast)
    }
}

/** Tap on a menu icon: lifts it, opens it or restores the lifted one, as MenuHolo decides. */
internal fun onIconTap(
    haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    lift: MutableState<HoloLift?>,
    items: List<Triple<ImageVector, String, () -> Unit>>,
    app: android.app.Application,
    recent: MutableState<List<String>>,
    model: BrowserViewModel,
    label: String,
    boundsPx: androidx.compose.ui.geometry.Rect
) {
    // Only a lift that is still up counts as current. A lift lowered by RESTORE is passed as null.
    when (MenuHolo.tap(readLift(lift)?.takeIf { it.up }?.label, label).act) {
        MenuHolo.Act.LIFT -> {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            setLift(lift, HoloLift(label, boundsPx, true))
        }
        MenuHolo.Act.OPEN -> {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            setLift(lift, null)
            runMenuItem(items, app, recent, model, label)
        }
        // The label and bounds are kept and only `up` is cleared. A null lift stays null.
        MenuHolo.Act.RESTORE -> setLift(lift, readLift(lift)?.copy(up = false))
        else -> Unit
    }
}

/** Long press opens the icon right away and drops any lift. */
internal fun onIconLong(
    haptics: HapticFeedback,
    lift: MutableState<HoloLift?>,
    items: List<Triple<ImageVector, String, () -> Unit>>,
    app: android.app.Application,
    recent: MutableState<List<String>>,
    model: BrowserViewModel,
    label: String
) {
    // The lift is cleared before the action runs, so the tile drops even when the action fails.
    setLift(lift, null)
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    runMenuItem(items, app, recent, model, label)
}

private fun menuEntry(
    icon: ImageVector,
    label: String,
    act: () -> Unit
): Triple<ImageVector, String, () -> Unit> = Triple(icon, label, act)

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

internal fun readLift(state: MutableState<HoloLift?>): HoloLift? = state.value

private fun setLift(state: MutableState<HoloLift?>, value: HoloLift?) {
    state.value = value
}

private fun setRecent(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun readRecent(state: MutableState<List<String>>): List<String> = state.value

/** Glass-styled grid of menu tiles; taps and long presses report the tile label. */
@Composable
fun GlassMenuGrid(
    items: List<Triple<ImageVector, String, () -> Unit>>,
    lifted: String? = null,
    onTapIcon: (label: String, boundsPx: androidx.compose.ui.geometry.Rect) -> Unit = { _, _ -> },
    onLongIcon: (label: String) -> Unit = {},
    reduced: Boolean = MenuIconStyle.reducedMotion(),
    clockOverride: Float? = null,
    shimmerOverride: Float? = null,
    rows: Int = 3,
    gridHeight: androidx.compose.ui.unit.Dp = 324.dp
) {
    val palette = ActiveTrendingTheme.palette
    val tileShape = RoundedCornerShape(20.dp)
    // In reduced mode the clock stays at 0. Otherwise it climbs 0 to 1000 over 1,000,000 ms, one
    // unit per second, then restarts at 0.
    val clock = if (reduced) {
        remember { mutableFloatStateOf(0f) }
    } else {
        rememberInfiniteTransition(label = "menuSway").animateFloat(
            0f,
            1000f,
            infiniteRepeatable(tween(1_000_000, easing = LinearEasing)),
            label = "clock"
        )
    }
    val shimmer = remember { Animatable(0f) }
    // Keyed on Unit, so this runs once when the grid enters composition, and `reduced` is read
    // only then.
    LaunchedEffect(Unit) { if (!reduced) shimmer.animateTo(1f, tween(1400)) }
    // Bounds are kept in a plain map, not state, so updates cause no recomposition. A tap on a
    // tile not yet positioned falls back to a 120×120 px rect at the origin.
    val tileBounds = remember { HashMap<String, androidx.compose.ui.geometry.Rect>() }
    // The row count is clamped to 1..3, but the test tag uses the unclamped value.
    LazyHorizontalGrid(
        rows = GridCells.Fixed(rows.coerceIn(1, 3)),
        modifier = Modifier
            .fillMaxWidth()
            .height(gridHeight)
            .testTag("menu_grid_r$rows"),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // Tiles are keyed by label, so labels must be unique. A lazy grid rejects duplicate keys.
        itemsIndexed(items, key = { _, entry -> entry.second }) { tile, item ->
            val accent = when (tile % 4) {
                0 -> palette.line
                1 -> palette.accent
                2 -> androidx.compose.ui.graphics.Color(0xFFB975FF)
                else -> palette.warn
            }
            val hoverSource = remember { MutableInteractionSource() }
            val hovered by hoverSource.collectIsHoveredAsState()
            val tilePress = remember { Animatable(0f) }
            val isLifted = item.second == lifted
            // With a damping ratio of 0.5 the spring overshoots, so a lifted tile briefly grows
            // past its target.
            LaunchedEffect(isLifted) {
                tilePress.animateTo(if (isLifted) 1f else 0f, spring(dampingRatio = 0.5f, stiffness = 520f))
            }
            Box(
                modifier = Modifier
                    .testTag("menu_tile_${item.second}")
                    .fillMaxWidth()
                    .height(92.dp)
                    .onGloballyPositioned { tileBounds[item.second] = it.boundsInWindow() }
                    .pointerInput(item.second) {
                        // Long press is detected here and plain taps by clickable. Keying on the
                        // label restarts the detector when the tile's label changes.
                        detectTapGestures(onLongPress = { onLongIcon(item.second) })
                    }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .hoverable(interactionSource = hoverSource)
                    .glassCapsuleRim(tileShape, palette.line.copy(alpha = 0.9f), false)
                    .clip(tileShape)
                    .clickable(
                        role = Role.Button,
                        // Cap ripple to tile bounds.
                        interactionSource = remember { MutableInteractionSource() },
                        indication = ripple(bounded = true, radius = 46.dp)
                    ) { onTapIcon(item.second, tileBounds[item.second] ?: androidx.compose.ui.geometry.Rect(0f, 0f, 120f, 120f)) }
                    .then(
                        when {
                            reduced -> Modifier
                            // The override pins the phase to the clock's 0..1000 range. For
                            // example, 0.25 gives 250, with wobble disabled.
                            shimmerOverride != null -> Modifier.glassRefractionRow(
                                phaseProvider = { shimmerOverride * 1000f },
                                accent = accent,
                                borderWidth = 1.2.dp,
                                wobbleStrength = 0f,
                                snapWobble = true
                            )
                            else -> Modifier.glassRefractionRow(
                                phaseProvider = { clock.value },
                                accent = accent,
                                borderWidth = 1.2.dp
                            )
                        }
                    )
                    .graphicsLayer {
                        // Once `shown` reaches 1, scale and alpha are both 1 whatever the lift.
                        // For example, tilePress 1 with shown 0.5 gives grow 1.09 and scale
                        // lerp(1.09, 1, 0.5) = 1.045.
                        val shown = shimmerOverride ?: shimmer.value
                        val grow = 1f + 0.09f * tilePress.value
                        val eased = androidx.compose.ui.util.lerp(grow, 1f, shown)
                        scaleX = eased
                        scaleY = eased
                        alpha = androidx.compose.ui.util.lerp(tilePress.value, 1f, shown)
                    }
                    .padding(horizontal = 6.dp, vertical = 8.dp)
            ) {
                MenuIconStyle.Glyph(
                    icon = item.first,
                    oledGhost = false,
                    hovered = hovered,
                    modifier = Modifier.align(Alignment.Center),
                    tileSize = 52.dp,
                    p = palette,
                    accentHint = accent,
                    accentSelect = true,
                    prismOnIdle = false,
                    label = item.second,
                    clockOverride = clockOverride,
                    reduced = reduced,
                    lifted = isLifted
                )
                Text(
                    text = item.second,
                    color = if (isLifted) palette.ink else palette.ink.copy(alpha = 0.82f),
                    style = TextStyle(
                        fontSize = com.norletia.pro.ui.theme.SansUi.FontSize_12,
                        fontWeight = if (isLifted) FontWeight.ExtraBold else FontWeight.Bold
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Clip,
                    lineHeight = com.norletia.pro.ui.theme.SansUi.LineHeight_14,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 1.dp)
                )
            }
        }
    }
}
