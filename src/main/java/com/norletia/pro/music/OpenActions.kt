/*
 * Callback that stores its fixed track in shared state, so observers of actionsFor see that track.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

internal class OpenActions(private val track: Track, private val actionsFor: MutableState<Track?>) : () -> Unit {
    override fun invoke() {
        actionsFor.value = track
    }
}
