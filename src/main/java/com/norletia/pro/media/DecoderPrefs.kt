package com.norletia.pro.media

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

/**
 * Process-wide player decoder preferences (DecoderPrefs).
 *
 * level: 0 = auto (OS default decoders)
 *        1 = prefer software decoders; with FFmpeg available, platform video decoders are hidden
 *        2 = prefer software decoders and report [preferSw]
 *
 * Used through the renderer factory from [factory] and the mediacodec [selector].
 */
object DecoderPrefs {
    @Volatile var level = 0
    // True once the FFmpeg renderer factory has been created.
    @Volatile var ffmpeg = false
    val preferSw: Boolean get() = level >= 2

    /**
     * Returns the FFmpeg-extension renderers factory when it can be loaded;
     * otherwise DefaultRenderersFactory.
     */
    fun factory(ctx: Context): DefaultRenderersFactory {
        return try {
            val clazz = Class.forName("io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory")
            val cons = clazz.getConstructor(Context::class.java)
            (cons.newInstance(ctx) as DefaultRenderersFactory).also { ffmpeg = true }
        } catch (_: Throwable) {
            ffmpeg = false
            DefaultRenderersFactory(ctx)
        }
    }

    val selector = MediaCodecSelector { mime, secure, tunneling ->
        val infos = MediaCodecUtil.getDecoderInfos(mime, secure, tunneling)
        // Only applies after factory() has loaded the FFmpeg factory. Secure video always keeps
        // platform decoders, and level 2 only reorders.
        if (level == 1 && mime.startsWith("video/") && !secure && ffmpeg) {
            // FFmpeg soft: don't let Media3 use ANY platform video decoder, so its
            // FFmpeg extension claims the track.
            emptyList()
        } else if (level >= 1) {
            // sortedBy is stable, so each group keeps the order getDecoderInfos returned.
            infos.sortedBy { if (it.softwareOnly || it.name.startsWith("c2.android.") || it.name.startsWith("OMX.google.")) 0 else 1 }
        } else infos
    }
}
