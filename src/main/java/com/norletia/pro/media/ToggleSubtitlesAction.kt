/*
 * Flips the subtitles state and enables or disables the player's text tracks to match, then closes
 * the overflow menu.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class ToggleSubtitlesAction(
    private val exo: ExoPlayer,
    private val subtitlesOn: MutableState<Boolean>,
    private val showMore: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        subtitlesOn.value = !subtitlesOn.value
        // Copies the current selection parameters and changes only the text-track disabled flag,
        // keeping every other setting; turning subtitles on sets disabled to false.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesOn.value).build()
        showMore.value = false
    }
}
