package com.norletia.pro.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

/**
 * Two-finger pinch: [onPinch] gets the step's horizontal and vertical span ratios (1f = no change
 * on that axis), [onEnd] runs once the fingers of a pinch are lifted. One-finger gestures pass through.
 */
fun Modifier.twoFingerPinch(key: Any?, onPinch: (Float, Float) -> Unit, onEnd: () -> Unit = {}): Modifier =
    pointerInput(key) {
        // Spans shorter than this (fingers nearly in line on an axis) give no ratio on that axis.
        val minSpan = 24f
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            var pinched = false
            do {
                val event = awaitPointerEvent()
                val down = event.changes.filter { it.pressed && it.previousPressed }
                if (down.size >= 2) {
                    val a = down[0]
                    val b = down[1]
                    val prevX = abs(a.previousPosition.x - b.previousPosition.x)
                    val prevY = abs(a.previousPosition.y - b.previousPosition.y)
                    val sx = if (prevX >= minSpan) abs(a.position.x - b.position.x) / prevX else 1f
                    val sy = if (prevY >= minSpan) abs(a.position.y - b.position.y) / prevY else 1f
                    if (sx != 1f || sy != 1f) {
                        onPinch(sx, sy)
                        pinched = true
                    }
                    event.changes.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })
            if (pinched) onEnd()
        }
    }
