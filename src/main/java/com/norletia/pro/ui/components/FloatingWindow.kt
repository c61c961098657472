/*
 * Draws a bottom-anchored sheet whose height is chosen from three states: collapsed to its title
 * bar, maximised to the full available height, or a pinch-resized height. The pinched height lives
 * in `hPx` and is stored as a fraction of the available height under a per-tag key when a pinch
 * ends. It is read back when the sheet is first composed and whenever the available height
 * changes. The title bar's double-tap and buttons flip the `collapsed` and `maxed` flags, and the
 * content area is composed only while the sheet is not collapsed.
 */
package com.norletia.pro.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.NeonScope

/**
 * Reusable floating-window container: a frosted bottom sheet with a neon title bar
 * (title, a collapse, a maximise and a close control) that hosts its content in a [NeonScope].
 *
 * Behaviour:
 *  - sized to `hShare` of the available height (~72% by default) and resizable by a
 *    two-finger pinch;
 *  - remembers its size per [tag] across reopens via SharedPreferences;
 *  - the maximise control expands it to the whole available height; close dismisses it.
 *
 * No dim scrim is drawn here.
 */
@Composable
fun FloatingWindow(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String = "floating_window",
    wShare: Float = 0.94f,
    hShare: Float = 0.72f,
    accent: Color = Color(0xFF3D5AFE),
    content: @Composable BoxScope.() -> Unit,
) {
    // Density is read here so it can turn 44.dp into pixels for the collapsed height and turn the
    // chosen pixel height back into dp for `height`.
    val d = LocalDensity.current
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Constraints are in pixels, so `maxH` is the pixel height the sheet can occupy and is the
        // base for every share stored or applied below.
        val maxW = constraints.maxWidth.toFloat()
        val maxH = constraints.maxHeight.toFloat()
        val ctx = LocalContext.current
        // All tags share one preferences file, and each tag keeps its own `${tag}_h` entry.
        val prefs = remember { ctx.getSharedPreferences("norletia_float_sizes", Context.MODE_PRIVATE) }
        // Height in px, seeded from hShare and the share saved for this tag.
        var hPx by remember(maxH) {
            // Keyed on `maxH`, so a change in available height, such as a rotation, reseeds the
            // height from the saved share and drops any pinch that was not saved.
            mutableStateOf(
                DockGeo.initialHeight(maxH, hShare, prefs.getFloat("${tag}_h", 0f)),
            )
        }
        // Neither flag is persisted, so a reopened window starts expanded and not maximised.
        var maxed by remember { mutableStateOf(false) }
        var collapsed by remember { mutableStateOf(false) }

        // `collapsed` is checked first, so a window that is both maximised and collapsed shows
        // only the 44dp bar. `hPx` is left untouched in both states, which lets restoring return
        // to the last pinched height.
        val effH = when {
            collapsed -> with(d) { 44.dp.toPx() }
            maxed -> maxH
            else -> hPx
        }
        val sheetShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(with(d) { effH.toDp() })
                .clip(sheetShape)
                .background(Frost.solid())
                .border(1.5.dp, Frost.popGlow.copy(alpha = 0.85f), sheetShape)
                // A two-finger pinch resizes the sheet; double-tapping the title bar
                // collapses/expands it to the bar alone.
                .then(
                    if (!maxed && !collapsed) {
                        // The pinch is attached only in the normal state, so `hPx` never changes
                        // while maximised or collapsed. On release the height is saved as a share,
                        // for example 1200px of a 2000px area stores 0.6. The `maxH > 0f` guard
                        // keeps the division from running on a zero-height layout.
                        Modifier.twoFingerPinch(
                            Pair(maxW, maxH),
                            onPinch = { _, d -> hPx = DockGeo.pinch(hPx, d, maxH) },
                            onEnd = {
                                if (maxH > 0f) prefs.edit().putFloat("${tag}_h", hPx / maxH).apply()
                            },
                        )
                    } else Modifier,
                )
                .testTag(tag),
        ) {
            // The bar's fixed 44dp matches the collapsed height, so a collapsed sheet shows
            // exactly this row.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(Color.Transparent)
                    .pointerInput(Unit) { detectTapGestures(onDoubleTap = { collapsed = !collapsed }) }
                    .testTag("${tag}_title"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A small accent-tinted bar drawn at the start of the title row.
                Box(
                    Modifier
                        .padding(start = 12.dp)
                        .size(26.dp, 4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(accent.copy(alpha = 0.45f)),
                )
                // `weight(1f)` lets the title take the leftover width and pushes the three buttons
                // to the end. A long title is cut with an ellipsis.
                Text(
                    title,
                    Modifier.weight(1f).padding(horizontal = 10.dp),
                    color = Frost.popInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Toggles `collapsed` and leaves `maxed` as it is, so expanding returns a
                // maximised window to full height.
                IconButton(
                    onClick = { collapsed = !collapsed },
                    modifier = Modifier.size(36.dp).testTag("${tag}_collapse"),
                ) {
                    Icon(
                        if (collapsed) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        if (collapsed) "Expand" else "Collapse",
                        tint = Frost.popGlow,
                    )
                }
                // Clearing `collapsed` first means pressing this on a collapsed bar shows the full
                // sheet straight away instead of flipping a state that stays hidden.
                IconButton(
                    onClick = { collapsed = false; maxed = !maxed },
                    modifier = Modifier.size(36.dp).testTag("${tag}_max"),
                ) {
                    Icon(
                        Icons.Default.CropSquare,
                        if (maxed) "Restore" else "Maximise",
                        tint = Frost.popGlow,
                    )
                }
                // Only the callback runs here, so the caller must remove this composable for the
                // window to disappear.
                IconButton(onClick = onClose, modifier = Modifier.size(36.dp).testTag("${tag}_close")) {
                    Icon(Icons.Default.Close, "Close", tint = Frost.popGlow)
                }
            }
            // While collapsed the content leaves composition, so any state it holds in `remember`
            // is discarded and rebuilt on expand.
            if (!collapsed) {
                // `weight(1f)` gives the content the column's height left below the 44dp bar.
                Box(Modifier.fillMaxWidth().weight(1f)) { NeonScope { content() } }
            }
        }
    }
}
