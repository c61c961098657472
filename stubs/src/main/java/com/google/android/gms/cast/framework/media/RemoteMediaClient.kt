// Stand-in for play-services-cast-framework's RemoteMediaClient: the stand-in receiver's player. A load fetches the
// start of the media from its URL (as a Cast receiver would, through this JVM, so outside names reach the local
// stand-in servers) and plays when that answers; play/pause/stop change the player state.
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class RemoteMediaClient internal constructor() {
    @Volatile var mediaInfo: MediaInfo? = null; private set
    @Volatile var playerState = PLAYER_STATE_IDLE; private set
    @Volatile var idleReason = IDLE_REASON_NONE; private set

    val isPlaying get() = playerState == PLAYER_STATE_PLAYING
    val isPaused get() = playerState == PLAYER_STATE_PAUSED

    fun load(request: MediaLoadRequestData) {
        val info = request.mediaInfo ?: return
        mediaInfo = info
        playerState = PLAYER_STATE_BUFFERING
        thread(name = "cast-receiver", isDaemon = true) {
            val ok = runCatching {
                val c = URL(info.contentId).openConnection() as HttpURLConnection
                c.setRequestProperty("Range", "bytes=0-65535")
                try { c.responseCode in 200..299 && c.inputStream.use { it.read(ByteArray(8192)) } > 0 } finally { c.disconnect() }
            }.getOrDefault(false)
            if (mediaInfo !== info) return@thread
            if (ok) playerState = if (request.autoplay) PLAYER_STATE_PLAYING else PLAYER_STATE_PAUSED
            else { playerState = PLAYER_STATE_IDLE; idleReason = IDLE_REASON_ERROR }
        }
    }

    fun play() { if (mediaInfo != null && playerState != PLAYER_STATE_IDLE) playerState = PLAYER_STATE_PLAYING }

    fun pause() { if (playerState == PLAYER_STATE_PLAYING || playerState == PLAYER_STATE_BUFFERING) playerState = PLAYER_STATE_PAUSED }

    fun stop() {
        if (mediaInfo == null) return
        mediaInfo = null; playerState = PLAYER_STATE_IDLE; idleReason = IDLE_REASON_INTERRUPTED
    }

    companion object {
        const val PLAYER_STATE_IDLE = 1
        const val PLAYER_STATE_PLAYING = 2
        const val PLAYER_STATE_PAUSED = 3
        const val PLAYER_STATE_BUFFERING = 4
        const val IDLE_REASON_NONE = 0
        const val IDLE_REASON_INTERRUPTED = 2
        const val IDLE_REASON_ERROR = 4
    }
}
