package com.norletia.pro.media

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

// Pins playback to a single track of the group.
internal class PlayerQualityTrackSelect(
    private val exo: ExoPlayer,
    private val group: Tracks.Group,
    private val index: Int,
    private val onDone: (String) -> Unit,
    private val label: String,
) : () -> Unit { override fun invoke() { exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().setForceHighestSupportedBitrate(false).setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build(); onDone("Quality: " + label) } }
