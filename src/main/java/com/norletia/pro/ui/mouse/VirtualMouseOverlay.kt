/*
 * Draws a virtual mouse over the browser content: a cursor glyph placed from normalized
 * coordinates and a draggable control panel. The overlay reports its pixel size and position to
 * the view model so that normalized cursor values can be mapped to the page. The panel's trackpad
 * turns presses, taps, double taps, long presses and drags into view model mouse calls. Its chips
 * and pills send cursor steps, clicks, scrolls, drag arming and navigation. Every cursor and drag
 * flag is read from the passed BrowserUiState, so the overlay changes only when it is recomposed
 * with a new state.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.components.FloatingTools
import com.norletia.pro.ui.components.ToolSizeChips
import com.norletia.pro.ui.components.toolScale
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.browser.updateMouseViewport
import com.norletia.pro.browser.showVirtualMouse
import com.norletia.pro.browser.moveMouseToNormalized
import com.norletia.pro.browser.mouseStep
import com.norletia.pro.browser.mouseRightClick
import com.norletia.pro.browser.mouseLeftButton
import com.norletia.pro.browser.mouseHoldStart
import com.norletia.pro.browser.mouseDoubleClick
import com.norletia.pro.browser.mouseClick

/**
 * Renders nothing unless the virtual mouse flag is set; the layout children below are in overlay
 * pixels, not dp, when they use vw and vh.
 */
@Composable
fun VirtualMouseOverlay(
    state: BrowserUiState,
    vm: BrowserViewModel,
    modifier: Modifier = Modifier,
) {
    // Returning early also skips both viewport reports, so the view model keeps whatever size it
    // last received.
    if (!state.virtualMouse) return

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { c ->
                val pos = c.positionInWindow()
                // Reports the measured size together with the overlay's real window position,
                // which the SideEffect below cannot supply.
                vm.updateMouseViewport(c.size.width, c.size.height, pos.x, pos.y)
            },
    ) {
        // The floor of 1 keeps later divisions and clamps defined when the constraints are zero,
        // for example during an unmeasured first pass.
        val vw = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val vh = constraints.maxHeight.toFloat().coerceAtLeast(1f)

        // Runs after every committed composition and reports the constraint size with a zero
        // offset.
        SideEffect { vm.updateMouseViewport(vw.toInt(), vh.toInt(), 0f, 0f) }

        // A negative coordinate means no cursor position is known yet, so that axis falls back to
        // the centre, 0.5.
        val mouse = androidx.compose.ui.geometry.Offset(if (state.mouseX < 0f) 0.5f else state.mouseX, if (state.mouseY < 0f) 0.5f else state.mouseY)

        // The glyph's tip is drawn at its own origin, so the offset puts the tip on the cursor
        // point. For example, mouseX 0.25 with vw 1080 gives x = 270 px.
        CursorGlyph(
            modifier = Modifier
                .offset { IntOffset((mouse.x * vw).roundToInt(), (mouse.y * vh).roundToInt()) }
                .size(28.dp)
        )

        // These values are remembered without a key, so they keep the user's panel position across
        // recompositions and ignore later changes to vh.
        var panelX by remember { mutableFloatStateOf(12f) }
        // The panel starts 300 px above the bottom but never higher than y = 64. For example, vh
        // 2000 gives 1700, and vh 300 gives 64.
        var panelY by remember { mutableFloatStateOf((vh - 300f).coerceAtLeast(64f)) }
        // The same "mouse" key is passed to ToolSizeChips below, so the chips and this panel share
        // one size setting.
        val toolSize = FloatingTools.sizeOf("mouse")

        Column(
            modifier = Modifier.offset { IntOffset(panelX.roundToInt(), panelY.roundToInt()) }.toolScale(toolSize.scale)
                .shadow(12.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xF01A2333))
                .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(18.dp))
                .padding(10.dp)
                .pointerInput(Unit) {
                    // Drag deltas are multiplied by the tool scale before they are added to the
                    // offset; with scale 1.5, a 10 px drag moves the panel 15 px.
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Clamping the left edge to vw - 60 leaves at least 60 px between the
                        // panel's unscaled origin and the right edge. For example, vw 1080 allows
                        // panelX up to 1020.
                        val maxX = (vw - 60).coerceAtLeast(0f)
                        val maxY = (vh - 60).coerceAtLeast(0f)
                        panelX = (panelX + drag.x * toolSize.scale).coerceIn(0f, maxX)
                        panelY = (panelY + drag.y * toolSize.scale).coerceIn(0f, maxY)
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.TouchApp, null, Modifier.size(18.dp), Color(0xFF80D8FF))
                Spacer(Modifier.width(6.dp))
                Text("Virtual mouse", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // The weighted spacer pushes the size chips and the close button to the far end of
                // the header row.
                Spacer(Modifier.weight(1f))
                ToolSizeChips("mouse")
                // Closing goes through the view model, which then clears the flag checked at the
                // top of this function.
                IconButton(onClick = { vm.showVirtualMouse(false) }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Close, null, tint = Color.White, modifier = Modifier.size(18.dp))
                }
            }

            // The pointerInput keys restart the gesture block whenever drag arming or dragging
            // changes, because the lambdas inside capture state at the moment the block starts.
            Box(
                Modifier
                    .size(168.dp, 88.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF243044))
                    .border(1.dp, Color(0xFF4FC3F7).copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .pointerInput(state.mouseDragArmed, state.mouseDragging) {
                        // The tap and drag detectors below share this variable, and each records
                        // its latest press or drag position in it.
                        var lastPx = Offset.Zero
                        // detectTapGestures suspends and keeps handling gestures until this block
                        // is cancelled. Because onDoubleTap is set, onTap waits out the double-tap
                        // timeout, so a single click reaches the view model with a delay. onPress
                        // runs on every press, before the tap, double-tap or long-press outcome is
                        // known. The tap detector runs in a coroutine of its own, so the drag
                        // detector below runs beside it.
                        coroutineScope { launch(start = CoroutineStart.UNDISPATCHED) { detectTapGestures(
                            onPress = {
                                lastPx = it
                                if (state.mouseDragArmed) {
                                    // Armed drag mode presses the left button on touch-down unless
                                    // a drag is already in progress, so a second press does not
                                    // send a second down event.
                                    if (!state.mouseDragging) vm.mouseLeftButton(down = true)
                                } else {
                                    // Without drag arming, a press starts the view model's hold
                                    // handling, which begins before the press is known to be a
                                    // tap, double tap or long press.
                                    vm.mouseHoldStart()
                                }
                            },
                            onTap = { vm.mouseClick() },
                            onDoubleTap = { vm.mouseDoubleClick() },
                            onLongPress = { vm.mouseRightClick() },
                        ) }
                        // This runs inside the same coroutineScope as the tap detector. An armed
                        // drag presses the button on start, and onDragEnd releases it only if the
                        // captured state says a drag is active.
                        detectDragGestures(
                            onDragStart = { start ->
                                lastPx = start
                                if (state.mouseDragArmed && !state.mouseDragging) vm.mouseLeftButton(down = true)
                            },
                            onDrag = { change, drag ->
                                lastPx = change.position
                                // The pad moves the cursor by the drag, scaled to the overlay.
                                DragMoveHandler(vm, vw, vh, state)(change, drag)
                            },
                            onDragEnd = {
                                if (state.mouseDragging) vm.mouseLeftButton(down = false)
                            },
                        ) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("Trackpad", color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp)
            }

            Spacer(Modifier.height(8.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Screen y grows downward, so up is a step of -1 on y. Each step passes the
                // dragging flag so that the view model can keep a held button down while it moves.
                MouseChip(Icons.Default.ArrowUpward) { vm.mouseStep(0f, -1f, state.mouseDragging) }
                Row(verticalAlignment = Alignment.Top) {
                    MouseChip(Icons.AutoMirrored.Filled.ArrowBack) { vm.mouseStep(-1f, 0f, state.mouseDragging) }
                    Spacer(Modifier.width(36.dp))
                    MouseChip(Icons.AutoMirrored.Filled.ArrowForward) { vm.mouseStep(1f, 0f, state.mouseDragging) }
                }
                MouseChip(Icons.Default.ArrowDownward) { vm.mouseStep(0f, 1f, state.mouseDragging) }
            }

            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // L is highlighted while a drag holds the left button, but a tap still sends a
                // plain click.
                ActionPill("L", Color(0xFF4FC3F7), active = state.mouseDragging, onClick = vm::mouseClick)
                ActionPill("R", Color(0xFFFFB74D), onClick = vm::mouseRightClick)
                // The scroll, drag-arm, corner, hold and navigation helpers each return the () ->
                // Unit that the pill runs when clicked.
                ActionPill("▲", Color(0xFF81C784), onClick = VirtualMouseScrollUp(vm))
                ActionPill("▼", Color(0xFF81C784), onClick = VirtualMouseScrollDown(vm))
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The label, colour and border all follow mouseDragArmed, so the pill shows
                // whether the next press will hold the left button.
                ActionPill(
                    if (state.mouseDragArmed) "Drag ON" else "Drag",
                    if (state.mouseDragArmed) Color(0xFFE57373) else Color(0xFF90A4AE),
                    active = state.mouseDragArmed,
                    wide = true,
                    onClick = VirtualMouseToggleDragArm(vm),
                )
                ActionPill("Corner", Color(0xFFCE93D8), onClick = VirtualMouseSnapToCorner(vm))
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                ActionPill("2×", Color(0xFF4FC3F7), onClick = vm::mouseDoubleClick)
                ActionPill("Hold", Color(0xFFFFD54F), onClick = VirtualMouseLongPress(vm))
                ActionPill("◀", Color(0xFF81C784), onClick = VirtualMouseScrollLeft(vm))
                ActionPill("▶", Color(0xFF81C784), onClick = VirtualMouseScrollRight(vm))
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                ActionPill("Back", Color(0xFF7986CB), wide = true, onClick = VirtualMouseGoBack(vm))
                ActionPill("Fwd", Color(0xFF7986CB), onClick = VirtualMouseGoForward(vm))
                ActionPill("Home", Color(0xFF7986CB), onClick = VirtualMouseOpenHome(vm))
            }

            Text(
                "Trackpad moves + hovers · L/R/2× click · Hold = long press / select text · Drag = drag & drop · ▲▼◀▶ scroll",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 9.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

@Composable
private fun CursorGlyph(modifier: Modifier = Modifier) {
    // The path uses raw pixel units inside the 28 dp canvas; its lowest point is at y = 26.
    Canvas(modifier = modifier) {
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(0f, 22f)
            lineTo(6f, 18f)
            lineTo(10f, 26f)
            lineTo(14f, 24f)
            lineTo(10f, 16f)
            lineTo(18f, 16f)
            close()
        }
        // The outline is drawn after the fill so that it stays visible on top of the white body.
        drawPath(path, Color.White, style = Fill)
        drawPath(path, Color(0xFF0F172A), style = Stroke(1.2f))
    }
}

@Composable
private fun MouseChip(icon: ImageVector, onClick: () -> Unit) {
    // Clipping before the background makes the 36 dp tinted area circular.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color(0xFF2E3A4F)),
    ) {
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun ActionPill(
    label: String,
    color: Color,
    active: Boolean = false,
    wide: Boolean = false,
    onClick: () -> Unit,
) {
    // The width is 88 dp for wide pills and 36 dp otherwise. An active pill gets full opacity and
    // a 2 dp white border, and an inactive one gets 0.88 alpha and no border.
    Box(
        Modifier
            .height(34.dp)
            .then(if (wide) Modifier.width(88.dp) else Modifier.width(36.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = if (active) 1f else 0.88f))
            .border(if (active) 2.dp else 0.dp, Color.White.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
