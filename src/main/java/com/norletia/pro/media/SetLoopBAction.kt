/*
 * Sets the loop end only when A is set and the position is past it. Otherwise nothing changes.
 * E.g. A=5000 and position 8000 give B=8000.
 */
package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer

internal class SetLoopBAction(
    private val exo: ExoPlayer,
    private val abA: androidx.compose.runtime.MutableLongState,
    private val abB: androidx.compose.runtime.MutableLongState,
    private val gestureHud: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if(abA.longValue>=0 && exo.currentPosition > abA.longValue){abB.longValue = exo.currentPosition; gestureHud.value = "A-B loop on"}
    }
}
