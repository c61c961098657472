/*
 * Turns drag gestures into a 3D tilt of the modified content by feeding pointer movement into
 * three Animatable angles that graphicsLayer applies as rotations about X, Y and Z. Each gesture
 * marks its key as Rotate3D.active, and any instance whose key is no longer active springs back to
 * zero. A one-finger drag first collects movement until Rotate3D.claim picks rotation or
 * scrolling, while two fingers rotate at once and add roll from their twist. When a one-finger
 * rotation ends, the release velocity carries X and Y on in a decaying fling.
 */
package com.norletia.pro.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

fun Modifier.freeRotate3d(
    key: Any,
    scrollVertical: Boolean,
    enabled: Boolean = true,
    twoFingerOnly: Boolean = false,
): Modifier = if (!enabled) this else composed {
    val rx = remember { Animatable(0f) }
    val ry = remember { Animatable(0f) }
    val rz = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Read during composition, so the LaunchedEffect below restarts whenever this flips and only
    // runs the return-to-zero animations when it becomes false.
    val owns = Rotate3D.active == key

    // If another key became active, ease this one back to flat.
    LaunchedEffect(owns) {
        if (!owns) {
            val spring = spring<Float>(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)
            launch { rx.animateTo(0f, spring) }
            launch { ry.animateTo(0f, spring) }
            launch { rz.animateTo(0f, spring) }
        }
    }

    pointerInput(key, scrollVertical, twoFingerOnly) {
        coroutineScope {
            awaitEachGesture {
                // The Initial pass lets this modifier see the press before its descendants, and
                // requireUnconsumed = false starts a gesture even if something else already
                // consumed the down.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // Taking ownership here is what makes every other instance with a different key
                // ease back to flat.
                if (Rotate3D.active != key) Rotate3D.active = key

                // WAIT means undecided; one-finger movement accumulates in accum until
                // Rotate3D.claim returns something else.
                var claim = Rotate3D.Claim.WAIT
                var accum = Offset.Zero
                val velocity = VelocityTracker()
                var lastPair: Pair<Offset, Offset>? = null

                using@ while (true) {
                    val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                    val pressed = event.changes.filter { it.pressed }

                    // Only the first two pressed pointers count. Roll comes from the twist between
                    // the previous and current pair, and yaw or pitch from how far their midpoint
                    // moved: fingers going from (0,0),(100,0) to (10,0),(110,0) shift the midpoint
                    // by (10,0).
                    if (pressed.size >= 2) {
                        // ── Two fingers: yaw (drag) + roll (twist) ──────────────
                        claim = Rotate3D.Claim.ROTATE
                        val a = pressed[0].position
                        val b = pressed[1].position
                        val prev = lastPair
                        if (prev != null) {
                            val roll = Rotate3D.twist(prev.first, prev.second, a, b)
                            val drag = ((a + b) / 2f) - ((prev.first + prev.second) / 2f)
                            val dDeg = Rotate3D.dragToDeg(drag)
                            // snapTo suspends, so the updates run in the remembered scope rather
                            // than blocking the event loop.
                            scope.launch {
                                rz.snapTo(rz.value + roll)
                                rx.snapTo(rx.value + dDeg.first)
                                ry.snapTo(ry.value + dDeg.second)
                            }
                        }
                        lastPair = a to b
                        event.changes.forEach { it.consume() }
                    } else {
                        // ── One finger: claim the drag or hand it to scroll ─────
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break@using
                        val delta = change.position - change.previousPosition
                        // Clearing the pair stops a later two-finger phase from measuring twist
                        // against stale positions.
                        lastPair = null

                        if (claim == Rotate3D.Claim.WAIT) {
                            accum += delta
                            claim = Rotate3D.claim(accum, scrollVertical)
                            // In two-finger mode a one-finger drag is always just
                            // scrolling — rotation is reserved for the two-finger spin.
                            if (twoFingerOnly && claim == Rotate3D.Claim.ROTATE) claim = Rotate3D.Claim.SCROLL
                            // Velocity is measured only from the moment rotation is claimed.
                            if (claim == Rotate3D.Claim.ROTATE) velocity.resetTracking()
                        }

                        // The pressed check keeps the release event out of the velocity sample and
                        // the angle update.
                        if (claim == Rotate3D.Claim.ROTATE && change.pressed) {
                            velocity.addPosition(change.uptimeMillis, change.position)
                            val dDeg = Rotate3D.dragToDeg(delta)
                            scope.launch {
                                rx.snapTo(rx.value + dDeg.first)
                                ry.snapTo(ry.value + dDeg.second)
                            }
                            change.consume() // claimed: parent won't scroll mid-rotate
                        }

                        // Yielding to the parent ends this gesture: we stop
                        // consuming and scroll resumes.
                        if (claim == Rotate3D.Claim.SCROLL) break@using
                    }

                    // The gesture ends once every pointer is lifted.
                    if (event.changes.none { it.pressed }) break@using
                }

                if (claim == Rotate3D.Claim.ROTATE) {
                    // If the velocity calculation throws, zero velocity is used and the fling does
                    // nothing.
                    val vel = try { velocity.calculateVelocity() } catch (e: Throwable) { Velocity.Zero }
                    val dVel = Rotate3D.dragToDeg(Offset(vel.x, vel.y))
                    // Only X and Y fling; the Z roll stays where the fingers left it.
                    scope.launch { rx.animateDecay(dVel.first, exponentialDecay(frictionMultiplier = 1.4f)) }
                    scope.launch { ry.animateDecay(dVel.second, exponentialDecay(frictionMultiplier = 1.4f)) }
                }
            }
        }
    }.graphicsLayer {
        // The lambda reads the animated values while building the layer, so each snapTo or
        // animation frame updates the rotation.
        rotationX = rx.value
        rotationY = ry.value
        rotationZ = rz.value
        // Camera distance scaled by screen density.
        cameraDistance = 12f * density
    }
}
