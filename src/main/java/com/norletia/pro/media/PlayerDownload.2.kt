package com.norletia.pro.media

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Player tap: a click target that claims the whole gesture on the Initial pass, so a
 * nested clickable parent cannot swallow the tap.
 */
internal fun Modifier.claimedTap(label: String, onTap: () -> Unit): Modifier =
    this.semantics { role = Role.Button; contentDescription = label; onClick { onTap(); true } }
        .pointerInput(Unit) {
            // Initial runs parent-to-child, so this modifier sees each pointer event before any
            // nested clickable does.
            val pass = PointerEventPass.Initial
            awaitEachGesture {
                // requireUnconsumed = false still starts the gesture when another handler has
                // already consumed the down.
                val down = awaitFirstDown(requireUnconsumed = false, pass = pass)
                down.consume()
                var inside = true
                while (true) {
                    val event = awaitPointerEvent(pass)
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    // Every change is consumed so that no other handler on the later passes acts
                    // on this gesture.
                    event.changes.forEach { it.consume() }
                    // For a 100×50 box and 24px of slop, release points from (-24, -24) to (124,
                    // 74) count as inside.
                    inside = tapReleaseInside(
                        change.position.x, change.position.y,
                        size.width.toFloat(), size.height.toFloat(), 24.dp.toPx()
                    )
                    // Only the position at release decides the tap; leaving and coming back into
                    // bounds still fires.
                    if (!change.pressed) break
                }
                // Fire on release (not on touch-down), if the last position is still within
                // the bounds widened by a 24dp tolerance.
                if (inside) onTap()
            }
        }

/** True when (x, y) lies inside a w×h box grown by [slopPx] on every side. */
fun tapReleaseInside(x: Float, y: Float, w: Float, h: Float, slopPx: Float): Boolean =
    x >= -slopPx && y >= -slopPx && x <= w + slopPx && y <= h + slopPx
