/*
 * Synthesizes stereo 16-bit PCM at 44100 Hz on a background daemon thread and streams it to an
 * AudioTrack in 1024-frame blocks until stop clears the shared running flag or the optional
 * deadline passes. Each start first calls stop, then publishes the new kind in current. The worker
 * resets current on a normal exit. Noise kinds draw Gaussian samples, and tone and binaural
 * advance sine phase accumulators.
 */
package com.norletia.pro.music

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.Random

/**
 * 사운드 생성기: 순수 생성음을 실시간 합성한다.
 *  - white / pink / brown 노이즈
 *  - tone (단일음)
 *  - binaural (좌우 채널에 baseHz, baseHz+beatHz 정현파)
 */
object SoundGen {

    /**
     * Worker for the latest start; stop joins it and then drops the reference.
     */
    private var thread: Thread? = null
    /**
     * Volatile so the worker loop sees the false written by stop on another thread.
     */
    @Volatile private var running = false
    @Volatile var current: String = ""
        private set

    /** 타입: white / pink / brown / tone / binaural (그 외는 white). durationMs<=0 이면 무한. */
    /** A named sound: noise colour or binaural beat frequency. */
    data class Scape(val kind: String, val beatHz: Double)
    /**
     * Only the three noise colours are mapped, each with beatHz 0.0.
     */
    val SCAPES = listOf("white", "pink", "brown").associateWith { Scape(it, 0.0) }
    /**
     * Only binaural forwards beatHz; every other kind plays with start's defaults, so a "tone"
     * Scape sounds at 200 Hz.
     */
    fun start(s: Scape) = if (s.kind == "binaural") start(s.kind, beatHz = s.beatHz) else start(s.kind)

    fun start(kind: String, baseHz: Double = 200.0, beatHz: Double = 10.0,
              volume: Float = 0.25f, durationMs: Long = -1) {
        // Stops the previous loop before running is set true again for the new worker.
        stop()
        running = true
        val k = kind
        current = k
        thread = Thread({
            val sr = 44100
            val ch = AudioFormat.CHANNEL_OUT_STEREO
            val fmt = AudioFormat.ENCODING_PCM_16BIT
            val minBuf = AudioTrack.getMinBufferSize(sr, ch, fmt)
            // If the track can't be built, running is cleared and the thread ends without playing.
            val track = try {
                AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(sr).setEncoding(fmt).setChannelMask(ch).build())
                    .setBufferSizeInBytes(maxOf(minBuf, 8192)).setTransferMode(AudioTrack.MODE_STREAM).build()
            } catch (_: Throwable) { running = false; return@Thread }
            track.play()
            val frames = 1024
            // Interleaved stereo: slot 2i is left and 2i+1 is right.
            val buf = ShortArray(frames * 2)
            val rnd = Random()
            // Filter and phase state live outside the block loop so the signal carries on across
            // writes.
            var brown = 0.0; var pb0 = 0.0; var pb1 = 0.0; var pb2 = 0.0
            var ph = 0.0; var ph2 = 0.0
            // A deadline is checked once per block, about 23 ms at 44100 Hz; durationMs <= 0
            // leaves only stop to end playback.
            val endAt = if (durationMs > 0) System.currentTimeMillis() + durationMs else Long.MAX_VALUE
            // With the default volume 0.25, amp = 32767 × 0.25 ≈ 8191.75.
            val amp = (Short.MAX_VALUE * volume.coerceIn(0f, 1f))
            while (running && System.currentTimeMillis() < endAt) {
                for (i in 0 until frames) {
                    val l: Double
                    val r: Double
                    // Pink sums three leaky integrators with decays 0.99765, 0.963 and 0.57, plus
                    // a direct term, scaled by 0.25. Brown is a random walk with step deviation
                    // 0.02, held within ±1. Unknown kinds fall back to white noise.
                    when (k) {
                        "white" -> { l = rnd.nextGaussian() * 0.3; r = rnd.nextGaussian() * 0.3 }
                        "pink" -> { val w = rnd.nextGaussian()*0.3; pb0 = 0.99765*pb0+w*0.099046; pb1 = 0.963*pb1+w*0.2965164; pb2 = 0.57*pb2+w*1.0526913; val p = (pb0+pb1+pb2+w*0.1848)*0.25; l = p; r = p }
                        "brown" -> { brown = (brown + rnd.nextGaussian()*0.02).coerceIn(-1.0, 1.0); l = brown; r = brown }
                        "binaural" -> {
                            // The step per sample is 2πf/sr; the defaults give 200 Hz on the left
                            // and 210 Hz on the right, a 10 Hz difference.
                            ph += 2.0*Math.PI*baseHz/sr
                            ph2 += 2.0*Math.PI*(baseHz+beatHz)/sr
                            l = Math.sin(ph); r = Math.sin(ph2)
                            // Wrapping keeps the phase small so precision holds over long runs.
                            if (ph>2*Math.PI) ph-=2*Math.PI
                            if (ph2>2*Math.PI) ph2-=2*Math.PI
                        }
                        "tone" -> { ph += 2.0*Math.PI*baseHz/sr; l = Math.sin(ph); r = Math.sin(ph); if (ph>2*Math.PI) ph-=2*Math.PI }
                        else -> { l = rnd.nextGaussian()*0.3; r = rnd.nextGaussian()*0.3 }
                    }
                    // Clamping before scaling keeps samples in short range, e.g. 0.5 × 8191.75 →
                    // 4095.
                    buf[i*2] = (l.coerceIn(-1.0,1.0)*amp).toInt().toShort()
                    buf[i*2+1] = (r.coerceIn(-1.0,1.0)*amp).toInt().toShort()
                }
                // In stream mode this write blocks, which paces the loop at playback speed.
                track.write(buf, 0, buf.size)
            }
            try { track.stop(); track.release() } catch (_: Throwable) {}
            // Runs after a deadline or a stop, so a timed sound clears its own state.
            running = false; current = ""
        }).apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        // Waits at most 400 ms for the worker to finish its current block.
        try { thread?.join(400) } catch (_: Throwable) {}
        thread = null
        current = ""
    }
}
