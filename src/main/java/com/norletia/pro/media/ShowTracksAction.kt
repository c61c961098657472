/*
 * Hides the overflow menu and sets the tracks flag to true; clearing that flag happens outside
 * this action.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState

internal class ShowTracksAction(
    private val showMore: MutableState<Boolean>,
    private val showTracks: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMore.value = false
        showTracks.value = true
    }
}
