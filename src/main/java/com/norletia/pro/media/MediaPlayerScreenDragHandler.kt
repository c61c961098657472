/*
 * Turns one drag on the player surface into seek, brightness or volume control. Deltas are summed
 * into shared accumulators, one mode is chosen once movement clearly leans one way, and every
 * later delta goes to that mode's helper. The accumulators, mode and brightStart are shared state,
 * so they need to be reset between drags for each drag to start fresh.
 */
package com.norletia.pro.media

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

internal class MediaPlayerScreenDragHandler(
    private val scope: PointerInputScope,
    private val accumDx: MutableFloatState,
    private val accumDy: MutableFloatState,
    private val dragMode: MutableState<DragMode>,
    private val audioManager: AudioManager,
    private val exo: ExoPlayer,
    private val volStart: MutableIntState,
    private val muted: MutableState<Boolean>,
    private val gestureHud: MutableState<String>,
    private val brightStart: MutableFloatState,
    private val brightness: MutableFloatState,
    private val context: Context,
    private val seekBaseMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val seekPreviewMs: MutableLongState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, drag: Offset) {
        // Consuming the change stops other pointer handlers from acting on it. Summing first lets
        // small jitter build up until one direction crosses its threshold.
        change.consume(); accumDx.floatValue += drag.x; accumDy.floatValue += drag.y
        // Horizontal position where the drag started; picks volume (right half) or brightness (left half)
        val startX = change.position.x - accumDx.floatValue
        val w = scope.size.width.toFloat(); val hgt = scope.size.height
        // Once set, the mode is kept for the rest of the drag because this block only runs while
        // it is NONE. With dx 30 and dy 10, 30 > 24 and 30 > 12, so the mode is SEEK. With dx 30
        // and dy 30, neither test passes, so nothing is applied yet.
        if (dragMode.value == DragMode.NONE) {
            if (abs(accumDx.floatValue) > 24f && abs(accumDx.floatValue) > abs(accumDy.floatValue) * 1.2f) {
                dragMode.value = DragMode.SEEK
            } else if (abs(accumDy.floatValue) > 18f && abs(accumDy.floatValue) > abs(accumDx.floatValue) * 1.2f) {
                // startX is the first touch x only when accumDx began this drag at zero.
                dragMode.value = if (startX < w / 2f) DragMode.BRIGHTNESS else DragMode.VOLUME
            }
        }
        // Apply the gesture on every delta once the mode is known.
        when (dragMode.value) {
            DragMode.VOLUME -> applyVolumeSwipe(audioManager, exo, volStart, muted, gestureHud, accumDy.floatValue, hgt.toFloat())
            DragMode.BRIGHTNESS -> {
                // A negative brightStart means no start value has been captured, so the first
                // brightness delta records the current brightness as the base for the whole swipe.
                if (brightStart.floatValue < 0f) brightStart.floatValue = brightness.floatValue
                applyBrightness(context, brightness, gestureHud, PlayerMath.brightnessTarget(brightStart.floatValue, accumDy.floatValue, hgt.toFloat()))
            }
            // Seek gets the horizontal total, while volume and brightness get the vertical total
            // scaled by the surface height.
            DragMode.SEEK -> seekBySwipe(exo, seekBaseMs, durationMs, seekPreviewMs, gestureHud, accumDx.floatValue)
            else -> Unit
        }
    }
}
