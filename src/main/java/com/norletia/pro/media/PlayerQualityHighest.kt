package com.norletia.pro.media

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

// Drops video overrides and forces the highest supported bitrate.
internal class PlayerQualityHighest(
    private val exo: ExoPlayer,
    private val onDone: (String) -> Unit,
) : () -> Unit { override fun invoke() { exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceHighestSupportedBitrate(true).build(); onDone("Quality: Highest") } }
