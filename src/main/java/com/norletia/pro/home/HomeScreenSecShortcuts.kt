/*
 * Draws the home screen's shortcut strip, a horizontally scrolling row of up to eight tiles built
 * from six default shortcuts plus up to three extra ones from the UI state and ordered through
 * HomeOrder. A click on a tile is handled by ShortcutNavigate with the view model and the tile's
 * URL. A long press followed by a sideways drag moves the tile by the number of slots dragged, and
 * a long press with no movement opens a dialog that hides it. The saved order is loaded once when
 * the row first composes, and moves, hides and restores all go through HomeOrder with the same
 * context.
 */
package com.norletia.pro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.HomeShortcuts
import kotlin.math.roundToInt

/**
 * Renders the shortcut-tile row: a horizontally scrollable strip of shortcut
 * tiles with long-press reordering and hiding, plus a restore tile while any
 * shortcut is hidden.
 */
internal class HomeScreenSecShortcuts(
    private val state: BrowserUiState,
    private val onBackdrop: Color,
    private val vm: BrowserViewModel,
) {
    /**
     * Declared as a ColumnScope extension, so the caller has to invoke it from inside a parent
     * Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Spacer(Modifier.height(18.dp))
        val shape = RoundedCornerShape(20.dp)
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Color.White.copy(alpha = 0.28f))
                .border(1.dp, Color.White.copy(alpha = 0.5f), shape)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val context = androidx.compose.ui.platform.LocalContext.current
            // This list has at most nine entries (6 + 3), but only the first eight after arranging
            // are drawn. Which entries drop off therefore depends on the saved order.
            val baseShortcuts = HomeShortcuts.defaults.take(6) + state.homeShortcutsExtra.take(3)
            // Load the saved tile order once.
            LaunchedEffect(Unit) { HomeOrder.load(context) }
            val shortcuts = HomeOrder.arrange(baseShortcuts)
            // Name of the shortcut waiting for the hide confirmation, if any.
            var pendingHide by remember { mutableStateOf<String?>(null) }
            // Width of one tile slot, used to turn a drag distance into slots.
            val tileStride = with(androidx.compose.ui.platform.LocalDensity.current) { 70.dp.toPx() }
            shortcuts.take(8).forEachIndexed { i, (name, url) ->
                key(name) {
                    // Kept per shortcut so the press state does not move to
                    // another tile when the keyed list re-orders.
                    var dragging by remember(name) { mutableStateOf(false) }
                    Column(
                        Modifier
                            .width(64.dp)
                            .pointerInput(name, shortcuts) {
                                // Lives inside the gesture coroutine, so each tile accumulates
                                // only its own drag. It is reset at start, end and cancel so a new
                                // gesture never inherits an old distance.
                                var dragOffsetX = 0f
                                detectDragGesturesAfterLongPress(
                                    onDragStart = { dragging = true; dragOffsetX = 0f },
                                    onDrag = { change, drag ->
                                        change.consume()
                                        dragOffsetX += drag.x
                                    },
                                    onDragEnd = {
                                        if (dragging) {
                                            // With a 210px slot, a 330px drag gives 1.57, which
                                            // rounds to 2 slots right. A -90px drag gives -0.43,
                                            // which rounds to 0, so any drag under half a slot
                                            // counts as a plain long press.
                                            val delta = (dragOffsetX / tileStride).roundToInt()
                                            if (delta == 0) {
                                                // Long-press without moving asks to hide the tile.
                                                pendingHide = name
                                            } else {
                                                // The source index is looked up by name in the keyed
                                                // list rather than taken from i, so it always
                                                // matches the list this handler was created with.
                                                val src = shortcuts.indexOfFirst { (n, _) -> n == name }
                                                // The target is clamped to the visible slots. For
                                                // example, with eight visible tiles, src 6 and delta
                                                // 5 give dst 7.
                                                val dst = (src + delta).coerceIn(0, minOf(shortcuts.size, 8) - 1)
                                                // src is -1 when the name is not found. src equals
                                                // dst when clamping leaves the tile in place, such
                                                // as dragging the first tile further left. Neither
                                                // case calls move.
                                                if (src in shortcuts.indices && dst in shortcuts.indices && src != dst) {
                                                    val sourceName = shortcuts[src].first
                                                    val destName = shortcuts[dst].first
                                                    // The offset passed is the clamped distance, not the
                                                    // raw delta. In the example above that is 1 rather
                                                    // than 5.
                                                    HomeOrder.move(context, shortcuts.map { it.first }, sourceName, dst - src)
                                                }
                                            }
                                        }
                                        dragging = false
                                        dragOffsetX = 0f
                                    },
                                    onDragCancel = {
                                        dragging = false
                                        dragOffsetX = 0f
                                    },
                                )
                            }
                            .clickable(onClick = ShortcutNavigate(vm, url)),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        ShortcutIcon(name, url, i, size = 54)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            name,
                            color = onBackdrop,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Only show the restore tile when shortcuts are actually hidden
            if (HomeOrder.hidden.isNotEmpty()) {
                // Appears after the shortcut tiles, and its click is handled by RestoreShortcuts
                // with the same context.
                Column(
                    Modifier
                        .width(64.dp)
                        .clickable(onClick = RestoreShortcuts(context)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("\u21ba", color = onBackdrop, fontSize = 30.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("Restore", color = onBackdrop, fontSize = 11.sp, maxLines = 1)
                }
            }
            // Copying the state into a local val lets the null check smart-cast it, and the dialog
            // lambdas then keep this name even after pendingHide is cleared.
            val pending = pendingHide
            if (pending != null) {
                // Dismissing the dialog or pressing Cancel only clears pendingHide. Only the Hide
                // button passes the name to HomeOrder.
                AlertDialog(
                    onDismissRequest = { pendingHide = null },
                    confirmButton = {
                        TextButton(onClick = {
                            HomeOrder.hide(context, pending)
                            pendingHide = null
                        }) { Text("Hide") }
                    },
                    dismissButton = {
                        TextButton(onClick = { pendingHide = null }) { Text("Cancel") }
                    },
                    title = { Text("Hide $pending?") },
                    text = { Text("Hidden shortcuts can be brought back with Restore.") },
                )
            }
        }
    }
}
