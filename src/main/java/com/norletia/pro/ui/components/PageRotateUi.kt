/*
 * Tilts, turns and scales a page in 3D from the shared PageRotate state, and supplies the
 * on-screen controls and touch gestures that change that state. pageRotate3d animates the three
 * angles toward PageRotate's values, or toward zero when rotation is off, and applies them with
 * the zoom through a graphicsLayer. PageRotateControls edits the angles from a button row that
 * appears when PageRotate.barShownAt changes. pageRotateTapToShow turns a two-finger pinch into
 * zoomBy calls and a one-finger hold into poke.
 */
package com.norletia.pro.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Page-rotate gestures + controls.

const val ROT_LONG_PRESS_MS = 500L

/** Apply the page tilt (animated). Returns this modifier unchanged when off and
 *  all angles have settled back to zero. The zoom is applied as a graphicsLayer
 *  scale while rotation is on. */
@Composable
fun Modifier.pageRotate3d(): Modifier {
    val on = PageRotate.on
    // Each angle eases over 450 ms; with rotation off the target is 0, so switching off animates
    // the page back flat instead of snapping.
    val rx by animateFloatAsState(if (on) PageRotate.rx else 0f, tween(450), label = "prx")
    val ry by animateFloatAsState(if (on) PageRotate.ry else 0f, tween(450), label = "pry")
    val rz by animateFloatAsState(if (on) PageRotate.rz else 0f, tween(450), label = "prz")
    // The layer is dropped only once all three animated angles reach exactly 0, so it stays in
    // place for the whole ease-back.
    if (!on && rx == 0f && ry == 0f && rz == 0f) return this
    return this.graphicsLayer {
        rotationX = rx
        rotationY = ry
        rotationZ = rz
        // Multiplying by density keeps the camera at the same distance relative to dp-sized
        // content on every screen, e.g. 42 on a density-3 device.
        cameraDistance = 14f * density
        // This reads PageRotate.on directly rather than animating it, so the zoom returns to 1 at
        // once when rotation turns off while the angles are still easing back.
        val z = if (PageRotate.on) PageRotate.scale else 1f
        scaleX = z
        scaleY = z
    }
}

/** Rotate controls, shown for a few seconds after the bar is opened and then
 *  auto-hidden. Only present while the page is rotated. */
@Composable
fun PageRotateControls(modifier: Modifier = Modifier) {
    if (!PageRotate.on) return
    val barShownAt = PageRotate.barShownAt
    // Show the controls on open, then auto-hide after four seconds.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(barShownAt) {
        // The effect restarts whenever barShownAt changes, and shows the row only if that time is
        // set and under 4 s old. For example, recomposing 5 s after opening leaves the row hidden.
        visible = barShownAt > 0L && System.currentTimeMillis() - barShownAt < 4000L
        if (visible) {
            delay(4000)
            visible = false
        }
    }
    if (!visible) return
    Row(
        modifier
            .padding(8.dp)
            .background(Color(0xCC111111), RoundedCornerShape(18.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .testTag("page_rotate_controls"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Steps are 15° for in-plane turns and tilt and 20° for side tilt. Only upward tilt has a
        // button, and angles add up without wrapping.
        PageRotateButton("↺", "rot_ccw") { PageRotate.rz -= 15f }
        PageRotateButton("↻", "rot_cw") { PageRotate.rz += 15f }
        PageRotateButton("◀", "rot_left") { PageRotate.ry -= 20f }
        PageRotateButton("▶", "rot_right") { PageRotate.ry += 20f }
        PageRotateButton("▲", "rot_up") { PageRotate.rx += 15f }
        PageRotateButton("Flip", "rot_flip") { PageRotate.rz += 180f }
        PageRotateButton("Reset", "rot_reset") { PageRotate.reset() }
        PageRotateButton("Off", "rot_off") { PageRotate.toggle() }
    }
}

@Composable
private fun PageRotateButton(label: String, tag: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier
            .clickable {
                onClick()
                // poke runs after every button action, following the button's own change.
                PageRotate.poke()
            }
            .padding(horizontal = 9.dp, vertical = 7.dp)
            .testTag(tag),
        color = Color.White,
        fontSize = 14.sp
    )
}

/**
 * Page interaction while rotation is on:
 *  - 2-finger pinch  → zoom via PageRotate.zoomBy
 *  - 1-finger hold   → PageRotate.poke after ROT_LONG_PRESS_MS
 * Moving past the touch slop, a second finger or releasing cancels the hold.
 * Events are observed in the Initial pass without being consumed.
 */
fun Modifier.pageRotateTapToShow(): Modifier = pointerInput(Unit) {
    // The scope lets the hold timer run beside the event loop and ends it when the pointer input
    // is restarted or removed.
    coroutineScope {
        var hold: Job? = null
        var downP = Offset.Zero
        val slop = viewConfiguration.touchSlop
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees events before child elements, and nothing is consumed, so
                // the page still gets its own taps and scrolls.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (!PageRotate.on) {
                    hold?.cancel()
                    continue
                }
                val pressed = event.changes.count { it.pressed }
                when (event.type) {
                    // Only a lone first finger starts the timer; a press that leaves two or more
                    // fingers down cancels it.
                    PointerEventType.Press -> if (pressed == 1) {
                        hold?.cancel()
                        downP = event.changes.first().position
                        hold = launch {
                            delay(ROT_LONG_PRESS_MS)
                            PageRotate.poke()
                        }
                    } else hold?.cancel()
                    PointerEventType.Move -> when {
                        pressed >= 2 -> {
                            hold?.cancel()
                            val zoom = event.calculateZoom()
                            // calculateZoom gives the change in finger spread, e.g. 100 px to 120
                            // px apart yields 1.2.
                            if (zoom != 1f) PageRotate.zoomBy(zoom)
                        }
                        else -> if ((event.changes.first().position - downP).getDistance() > slop) {
                            hold?.cancel()
                        }
                    }
                    PointerEventType.Release -> hold?.cancel()
                    else -> {}
                }
            }
        }
    }
}
