/*
 * When run as a callback, it makes the player use track i of group g, then passes the chosen label
 * to onDone.
 */
package com.norletia.pro.media

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

private class AudioTrackSelectAction(
    val player: ExoPlayer,
    val g: Tracks.Group,
    val i: Int,
    val onDone: (message: String) -> kotlin.Unit,
    val label: String
) : () -> kotlin.Unit {
    override operator fun invoke(){
        val p = player
        // Building on the current parameters keeps the player's other settings, while the new
        // override replaces any earlier override for this track type.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, i))
            .build()
        onDone("Audio: " + label)
    }
}
