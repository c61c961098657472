/*
 * Implements MusicEngine.WebLink by sending commands to the page's window.__avMpro function.
 * Position and playing state come from the latest poll snapshot, or from MusicEngine's own audio
 * when streamTruth selects it. Next and previous are delegated to skip.
 */
package com.norletia.pro.music

import android.os.SystemClock

import com.norletia.pro.media.BackgroundMedia
import com.norletia.pro.music.WebMusicPro.Mode
import com.norletia.pro.music.WebMusicPro.audioPlaying
import com.norletia.pro.music.WebMusicPro.background
import com.norletia.pro.music.WebMusicPro.ensureScript
import com.norletia.pro.music.WebMusicPro.js
import com.norletia.pro.music.WebMusicPro.mode
import com.norletia.pro.music.WebMusicPro.skip
import com.norletia.pro.music.WebMusicPro.streamTruth
import com.norletia.pro.music.WebMusicPro.tab
import com.norletia.pro.music.WebMusicPro.web
import com.norletia.pro.music.WebMusicPro.webAt

/** The bridge the MusicEngine drives: OUR buttons/seek/rate act on the page. */
class WebMusicLink internal constructor() : MusicEngine.WebLink {
    override fun play() {
        // Only play makes sure the script exists first. The other commands check for
        // window.__avMpro, so they do nothing when it is absent.
        ensureScript()
        js(tab, "window.__avMpro&&window.__avMpro('play')")
        BackgroundMedia.markPlaying(true)
        // In background STREAM mode, MusicEngine playback starts too. Pause stops it in every
        // mode.
        if (background && mode == Mode.STREAM) MusicEngine.syncPlay(true)
    }
    override fun pause() {
        js(tab, "window.__avMpro&&window.__avMpro('pause')")
        MusicEngine.syncPlay(false)
    }
    override fun seek(ms: Long) {
        js(tab, "window.__avMpro&&window.__avMpro('seek',${ms.coerceAtLeast(0)})")
        // The cached snapshot moves to the target right away, so positionMs shows the seek before
        // the next poll arrives.
        WebMusicPro.web = web?.copy(posMs = ms)
        WebMusicPro.webAt = SystemClock.uptimeMillis()
    }
    override fun rate(r: Float) {
        // The rate is clamped between 0.25 and 4, so 6 is sent as 4.
        js(tab, "window.__avMpro&&window.__avMpro('rate',${r.coerceIn(0.25f, 4f)})")
    }
    override fun next() = skip(1)
    override fun prev() = skip(-1)
    /**
     * Otherwise, webNow advances the snapshot by the time elapsed since webAt. With no snapshot,
     * or no engine state, it returns 0.
     */
    override fun positionMs(): Long =
        if (streamTruth(background, mode == Mode.STREAM, web != null)) MusicEngine.audioState()
            ?.posMs ?: 0L else web?.let {
            WebSync.webNow(it, SystemClock.uptimeMillis() - webAt)
        } ?: 0L

    /**
     * Returns 0 until a poll snapshot exists.
     */
    override fun durationMs(): Long = web?.durMs ?: 0L
    override fun isPlaying(): Boolean =
        if (streamTruth(background, mode == Mode.STREAM, web != null)) audioPlaying()
        else web?.playing == true
    override val global: Boolean get() = mode == Mode.GLOBAL || mode == Mode.WEBAUDIO
}
