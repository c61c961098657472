package com.norletia.pro.music

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.log10
import kotlin.math.sqrt

/** Measures the room's loudness on the microphone and raises or lowers media volume to match. */
object AdaptiveVolume {
    @Volatile var running = false; private set
    /** Last ambient level, in dB relative to full scale plus 90 (roughly dB SPL). */
    @Volatile var lastDb = 0f; private set
    private var thread: Thread? = null
    @Volatile private var generation = 0

    /** Starts the meter; false without the microphone permission or a working recorder. */
    fun start(ctx: Context): Boolean {
        if (running) return true
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        val rate = 16000
        val size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (size <= 0) return false
        val rec = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2)
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED } ?: return false
        val am = ctx.applicationContext.getSystemService(AudioManager::class.java) ?: run { rec.release(); return false }
        running = true
        val gen = ++generation
        thread = Thread {
            val buf = ShortArray(size)
            runCatching { rec.startRecording() }
            while (running && gen == generation) {
                val n = rec.read(buf, 0, buf.size)
                if (n <= 0) { Thread.sleep(200); continue }
                var sum = 0.0
                for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
                val rms = sqrt(sum / n)
                lastDb = (20 * log10(rms.coerceAtLeast(1.0) / 32768.0) + 90).toFloat()
                am.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume(lastDb, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0)
                Thread.sleep(1000)
            }
            runCatching { rec.stop() }; rec.release()
        }.apply { isDaemon = true; start() }
        return true
    }

    fun stop() { running = false; thread = null }

    /** Quiet room (≤40 dB) gets 40 % of max volume, a loud one (≥80 dB) 90 %, linear between. */
    fun targetVolume(db: Float, max: Int): Int {
        val f = 0.4f + 0.5f * ((db - 40f) / 40f).coerceIn(0f, 1f)
        return (f * max).toInt().coerceIn(1, max)
    }
}
