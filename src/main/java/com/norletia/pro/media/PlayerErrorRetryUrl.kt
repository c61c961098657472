package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer
import com.norletia.pro.livetv.LivePlayback

// Retries the given URL from the saved position.
internal class PlayerErrorRetryUrl(
    private val player: ExoPlayer,
    private val url: String,
    private val retryPos: Long,
    private val live: LivePlayback.Session?,
) : () -> Unit { override fun invoke() { player.setMediaItem(buildMediaItem(live, url, true, true), retryPos); player.prepare(); player.playWhenReady = true } }
