/*
 * Turns two-finger twists into rotation: it loops for as long as its pointer-input scope lives,
 * and each event with at least two pressed pointers adds the angle change since the last such
 * event to rot3d.
 */
package com.norletia.pro.media

internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.trackRotation(rot3d: androidx.compose.runtime.MutableState<Float>) {
    var last: Float? = null
    while (true) {
        val changes =
            awaitPointerEvent(androidx.compose.ui.input.pointer.PointerEventPass.Initial).changes
        val pressed = changes.filter { it.pressed }
        // Fewer than two pointers reset last to null, so a new twist starts without a jump.
        if (pressed.size >= 2) {
            val angle = Math.toDegrees(
                kotlin.math.atan2(
                    (pressed[1].position.y - pressed[0].position.y).toDouble(),
                    (pressed[1].position.x - pressed[0].position.x).toDouble()
                )
            ).toFloat()
            last?.let {
                // wrap the angle delta into [-180, 180]
                var d = angle - it
                // E.g. going from 170 to -170 gives -340, which is wrapped to +20.
                while (d > 180f) d -= 360f; while (d < -180f) d += 360f
                rot3d.value = rot3d.value + d
            }
            last = angle
        } else last = null
    }
}
