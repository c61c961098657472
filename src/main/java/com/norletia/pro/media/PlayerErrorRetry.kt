/*
 * Retry callback that clears the first-frame and error flags, then re-prepares the player, seeks
 * to the saved position and resumes playback.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerErrorRetry(
    private val p: ExoPlayer,
    private val retryPos: Long,
    private val firstFrame: MutableState<Boolean>,
    private val statusError: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        firstFrame.value = false
        statusError.value = false
        p.prepare()
        // retryPos is fixed when the object is built, so repeated retries all return to the same
        // position.
        p.seekTo(retryPos)
        p.play()
    }
}
