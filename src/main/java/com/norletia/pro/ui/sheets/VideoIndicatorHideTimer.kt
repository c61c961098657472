package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState

import com.norletia.pro.media.OverlayTimer

import kotlinx.coroutines.delay

/**
 * Keeps the indicator visible for the remaining lifetime, measured against
 * wall-clock time, then hides it.
 */
internal class VideoIndicatorHideTimer(
    private val shownAt: Long,
    private val visible: MutableState<Boolean>,
) {
    suspend fun run() {
        val remainingMs = OverlayTimer.remainingMs(
            shownAt,
            System.currentTimeMillis(),
        )
        // If the lifetime has already run out, the indicator hides at once without showing.
        if (remainingMs > 0L) {
            visible.value = true
            // If the coroutine is cancelled here, the hide below never runs.
            delay(remainingMs)
        }
        visible.value = false
    }
}
