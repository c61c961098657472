/*
 * Marks the loop start at the current position and resets the end to -1, so B has to be set again
 * after each new A.
 */
package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer

internal class SetLoopAAction(
    private val exo: ExoPlayer,
    private val abA: androidx.compose.runtime.MutableLongState,
    private val abB: androidx.compose.runtime.MutableLongState,
    private val gestureHud: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        abA.longValue = exo.currentPosition; abB.longValue = -1L; gestureHud.value = "A set"
    }
}
