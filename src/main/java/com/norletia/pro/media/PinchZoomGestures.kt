/*
 * Handles one touch gesture per call, from first down until every pointer is lifted, reading
 * events in the Initial pass ahead of child handlers. Once the pressed count disallows one-finger
 * gestures, the gesture is treated as multi-touch: each movement feeds PinchZoom.step and stamps
 * zoomHudAt, and events are consumed so children ignore them. After release, a brief multi-touch
 * with no real movement counts as a two-finger tap, and twoFingerTapAt carries the previous tap's
 * time across calls so a second tap can be matched.
 */
package com.norletia.pro.media

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs

// Multi-finger pinch/pan updates the zoom; a short two-finger tap repeated twice resets it.
internal suspend fun AwaitPointerEventScope.detectPinchZoomGestures(
    zoom: MutableState<PinchZoom.State>,
    zoomHudAt: MutableLongState,
    twoFingerTapAt: MutableLongState,
    gestureHud: MutableState<String>,
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var zoomedInteraction = false
    var multiTouchStart = 0L
    var multi = false
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val pressed = event.changes.count { it.pressed }
        // A gesture becomes multi-touch at the first event with too many fingers; multiTouchStart
        // keeps that moment for the tap timing.
        if (!PinchZoom.oneFingerGesturesAllowed(pressed)) {
            if (!multi) {
                multiTouchStart = SystemClock.uptimeMillis()
                multi = true
            }
            val zoomDelta = event.calculateZoom()
            val pan = event.calculatePan()
            val zoomStep = abs(zoomDelta - 1f)
            val panStep = pan.getDistance()
            // Changes under 0.4% zoom and 1.5 px pan are ignored as jitter; above 2% or 6 px, the
            // gesture can no longer count as a tap, e.g. zoomDelta 1.01 still zooms but keeps the
            // tap possible.
            if (zoomStep > 0.004f || panStep > 1.5f) {
                if (zoomStep > 0.02f || panStep > 6f) {
                    zoomedInteraction = true
                }
                zoom.value = PinchZoom.step(
                    zoom.value,
                    zoomDelta,
                    pan.x,
                    pan.y,
                    size.width.toFloat(),
                    size.height.toFloat(),
                )
                zoomHudAt.longValue = SystemClock.uptimeMillis()
            }
            event.changes.forEach { it.consume() }
        } else if (multi) {
            // Once multi-touch started, events stay consumed even after dropping to one finger, so
            // lifting fingers unevenly does not start a one-finger gesture below.
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
    if (multi) {
        val now = SystemClock.uptimeMillis()
        val elapsed = now - multiTouchStart
        if (PinchZoom.isTwoFingerTap(elapsed, zoomedInteraction)) {
            // A matching earlier tap resets the zoom and clears twoFingerTapAt to 0, so a third
            // tap starts a new pair instead of resetting again.
            if (PinchZoom.isDoubleTwoFingerTap(twoFingerTapAt.longValue, now)) {
                zoom.value = PinchZoom.reset()
                zoomHudAt.longValue = now
                twoFingerTapAt.longValue = 0L
                gestureHud.value = "Zoom reset"
            } else {
                twoFingerTapAt.longValue = now
            }
        }
    }
}
