/*
 * Switches the player to another source by passing both arguments and the fixed session, referer
 * and user-agent values to switchTo. It then sets playWhenReady, so playback starts as soon as the
 * new source is ready.
 */
package com.norletia.pro.media

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.norletia.pro.livetv.LivePlayback

internal class MediaPlayerSourceSwitch(
    private val exo: ExoPlayer,
    private val context: Context,
    private val live: LivePlayback.Session?,
    private val referer: String,
    private val chromeUa: String,
    private val playingUrl: MutableState<String>,
    private val gestureHud: MutableState<String>,
) : (String, String?) -> Unit {
    override fun invoke(u: String, s: String?) {
        switchTo(exo, context, live, referer, chromeUa, playingUrl, gestureHud, u, s); exo.playWhenReady = true
    }
}
