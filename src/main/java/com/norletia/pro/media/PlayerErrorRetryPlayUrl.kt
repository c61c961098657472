package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer
import com.norletia.pro.livetv.LivePlayback

// Retries the original play URL from the saved position.
internal class PlayerErrorRetryPlayUrl(
    private val player: ExoPlayer,
    private val playUrl: String,
    private val retryPos: Long,
    private val live: LivePlayback.Session?,
) : () -> Unit { override fun invoke() { player.setMediaItem(buildMediaItem(live, playUrl, true), retryPos); player.prepare(); player.playWhenReady = true } }
