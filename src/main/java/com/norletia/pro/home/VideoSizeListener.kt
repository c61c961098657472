/*
 * Copies every video size the player reports into Compose state, replacing the previous value each
 * time.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

class VideoSizeListener(
    private val videoSize: MutableState<VideoSize?>,
) : Player.Listener {
    override fun onVideoSizeChanged(v: VideoSize) {
        videoSize.value = v
    }
}
