/*
 * Builds a floating tool window in Compose that the user can drag and pinch to scale.
 * FloatingToolWindow places the window at an offset inside a full-size box and scales it through
 * toolScale. It takes the scale from FloatingTools, where a pinch scale in FloatingTools.pinched
 * takes precedence over the tier from sizeOf. A pinch scale is saved under "tool_<id>" in the
 * "norletia_float_sizes" preferences when a pinch ends, and is restored when the window is
 * composed for that id. ToolSizeChips sits in the title bar; it writes a new tier and clears both
 * the in-memory and the saved pinch scale, while the title bar moves the window through
 * pointerDrag.
 */
package com.norletia.pro.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon
import kotlin.math.roundToInt

/**
 * Measures the content unconstrained, reports the scaled size to the parent
 * and draws the content scaled from its top-left corner.
 */
fun Modifier.toolScale(scale: Float): Modifier = layout { m, _ ->
    val p = m.measure(Constraints())
    // The reported size is the scaled size, rounded. For example, content of 300 by 200 px at
    // scale 1.5 reports 450 by 300, so the parent reserves room for the scaled content rather than
    // the unscaled one.
    layout((p.width * scale).roundToInt(), (p.height * scale).roundToInt()) {
        // The scaling happens in a graphics layer, so the content is still measured and laid out
        // at its unscaled size.
        p.placeWithLayer(0, 0) {
            scaleX = scale
            scaleY = scale
            // Scaling from the top-left keeps the drawing inside the reported bounds. With the
            // default centre origin, 300 px scaled by 1.5 would span from -75 to 375 instead of
            // from 0 to 450.
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }
}

/**
 * The S/M/L size chips of a tool. Picking a size stores it for the tool and
 * drops any pinch scale, including the saved one.
 */
@Composable
fun ToolSizeChips(
    id: String,
    dark: Boolean = true,
    default: ToolSize = ToolSize.M,
) {
    // This is the tier stored for the tool, or the given default; it decides which chip is
    // highlighted.
    val cur = FloatingTools.sizeOf(id, default)
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        for (sz in ToolSize.entries) {
            // Only the chip equal to the current tier gets the blue fill and white text; the
            // others follow the dark or light palette.
            val sel = sz == cur
            Text(
                sz.label,
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (sel) Color(0xFF3D7BFD) else if (dark) Color.White.copy(alpha = 0.12f) else Color(0x14000000),
                    )
                    .clickable {
                        // Once pinched no longer holds an entry for this id, the window's scale
                        // falls back to this tier's scale on the next recomposition.
                        FloatingTools.sizes[id] = sz // commit the size
                        FloatingTools.pinched.remove(id) // drop the pinch scale
                        // forget the saved pinch scale as well
                        context.getSharedPreferences("norletia_float_sizes", Context.MODE_PRIVATE)
                            .edit().remove("tool_$id").apply()
                    }
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                color = if (sel) Color.White else if (dark) Color.White.copy(alpha = 0.75f) else Color(0xFF30343B),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * A floating tool window with a title bar, size chips, a collapse toggle and
 * a close button. Pinching scales the window; the pinch scale is saved per tool id.
 */
@Composable
fun FloatingToolWindow(
    id: String,
    title: String,
    onClose: () -> Unit,
    baseWidth: Dp = 300.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // The constraints are in pixels, so the screen size, baseWpx and the offsets all share one
        // unit.
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()
        val ctx = LocalContext.current
        // These are the same preferences and key that ToolSizeChips clears, so choosing a size
        // removes the value this window would restore.
        val sharedPrefs = remember { ctx.getSharedPreferences("norletia_float_sizes", Context.MODE_PRIVATE) }
        // Restore a saved pinch scale unless one is already set for this tool.
        LaunchedEffect(id) { if (!FloatingTools.pinched.containsKey(id)) sharedPrefs.getFloat("tool_$id", 0f).let { if (it > 0f) FloatingTools.pinched[id] = it } }
        val tier = FloatingTools.sizeOf(id)
        // A pinch scale, whether from memory or restored, takes precedence over the tier's scale.
        val scale = FloatingTools.pinched[id] ?: tier.scale
        val baseWpx = with(density) { baseWidth.toPx() }
        // The window starts horizontally centred for the scale it has on first composition,
        // clamped at 0. For example, with screenW 1080 and baseWpx 900, scale 1 gives 90, while
        // scale 1.5 gives (1080 - 1350) / 2, which is below 0, so it becomes 0. Because the value
        // is remembered, later changes to the scale or the screen size do not move the window.
        var offX by remember { mutableFloatStateOf(((screenW - baseWpx * scale) / 2f).coerceAtLeast(0f)) }
        // The window starts 18% of the way down the box.
        var offY by remember { mutableFloatStateOf(screenH * 0.18f) }
        var collapsed by remember { mutableStateOf(false) }
        // Drag deltas inside the scaled layer are in unscaled units, so they are multiplied back.
        val dragScale by rememberUpdatedState(scale)

        // The offset lambda reads offX and offY during placement, so dragging moves the window
        // without recomposing it. The pinch handler sits outside toolScale's layer, while the
        // title bar's drag sits inside it.
        Box(
            Modifier
                .offset { IntOffset(offX.roundToInt(), offY.roundToInt()) }
                .twoFingerPinch(
                    key = id to screenW,
                    onPinch = { fx, fy ->
                        FloatingTools.pinched[id] = PinchMath.toolScale(
                            FloatingTools.pinched[id] ?: tier.scale, fx, fy, baseWpx, screenW,
                        )
                    },
                    onEnd = { FloatingTools.pinched[id]?.let { sharedPrefs.edit().putFloat("tool_$id", it).apply() } },
                )
                .toolScale(scale),
        ) {
            // The fixed baseWidth gives the window its width under toolScale's unbounded
            // constraints, and its height follows the content, so collapsing the window shrinks
            // the height that toolScale reports.
            Column(
                Modifier
                    .width(baseWidth)
                    .shadow(14.dp, RoundedCornerShape(20.dp))
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xF7FFFFFF))
                    .border(1.dp, Color.White, RoundedCornerShape(20.dp)),
            ) {
                // Title bar: title, size chips, collapse toggle and close button.
                Row(
                    Modifier
                        .background(Color(0xFF1A2333))
                        .pointerDrag { dx, dy ->
                            offX += dx * dragScale
                            // The offsets are not bounded, so the window can be dragged partly
                            // outside the box.
                            offY += dy * dragScale
                        }
                        .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        title,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        if (collapsed) "▴" else "▾",
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { collapsed = !collapsed }
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 14.sp,
                    )
                    // The chips use the default tier M, and a click clears the pinch scale, so the
                    // window takes on the tier's scale right away.
                    ToolSizeChips(id)
                    Spacer(Modifier.width(4.dp))
                    Box(
                        Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(15.dp))
                            .clickable(onClick = onClose),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 18 dp icon is centred in a 30 dp round touch target.
                        Icon(Icons.Default.Close, "Close", Modifier.size(18.dp), Color.White)
                    }
                }
                // Collapsing the window removes the content from composition, so any state the
                // content remembers is discarded and starts fresh when the window is expanded
                // again.
                if (!collapsed) Column(Modifier.padding(12.dp), content = content)
            }
        }
    }
}

/** Consumes drag events and reports each drag delta to [onDrag]. */
private fun Modifier.pointerDrag(onDrag: (Float, Float) -> Unit): Modifier =
    pointerInput(Unit) {
        // pointerInput(Unit) never restarts, so the first onDrag is kept for the life of the
        // modifier. This is why the window reads its scale through the dragScale state rather than
        // capturing the value directly.
        detectDragGestures { ch, d ->
            ch.consume()
            // Each callback passes only the movement since the previous event, not the total since
            // the drag began, so callers add it to their own position.
            onDrag(d.x, d.y)
        }
    }
