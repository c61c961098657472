/*
 * Records microphone audio as AAC in an MPEG-4 file inserted into MediaStore, keeping the
 * recorder, its file descriptor and the entry's URI in shared fields. start fills all three and
 * must be paired with stop, which finalises the entry and returns its URI. A failed start deletes
 * the entry. cleanup releases everything and clears the fields, so active reads false again.
 */
package com.norletia.pro.music

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

// Records microphone audio into an .m4a file created through MediaStore.
object AudioRecorderTool {

    private var rec: MediaRecorder? = null
    private var pfd: ParcelFileDescriptor? = null
    private var uri: Uri? = null
    /**
     * rec is assigned only after prepare and start return, so this is true from a successful start
     * until cleanup.
     */
    val active get() = rec != null

    private fun newRecorder(ctx: Context): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()

    fun start(ctx: Context): Boolean = runCatching {
        // Write into the public Music dir via MediaStore (scoped storage)
        val cv = android.content.ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "NorleTia_rec_${System.currentTimeMillis()}.m4a")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/NorleTia Recordings")
                // A pending entry is hidden from other apps until cleanup clears the flag on stop.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
        }
        val u = ctx.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv)
            ?: error("MediaStore insert failed")
        uri = u
        val fd = ctx.contentResolver.openFileDescriptor(u, "w") ?: error("open failed")
        pfd = fd
        rec = newRecorder(ctx).apply {
            // Microphone input, AAC in an MPEG-4 container.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare before start.
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(128_000); setAudioSamplingRate(44100)
            setOutputFile(fd.fileDescriptor)
            prepare(); start()
        }
        true
    }.getOrElse { cleanup(ctx, keep = false); toolToast(ctx, "Recorder failed: ${it.message}"); false }

    fun stop(ctx: Context): Uri? {
        // The URI is read before cleanup nulls the field.
        val out = uri; cleanup(ctx, keep = true); return out
    }

    private fun cleanup(ctx: Context, keep: Boolean) {
        // Each release step is wrapped on its own, so one that throws, such as stop with no
        // recorded data, doesn't skip the rest.
        runCatching { rec?.stop() }; runCatching { rec?.release() }; runCatching { pfd?.close() }
        uri?.let {
            runCatching {
                if (keep && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ctx.contentResolver.update(it, android.content.ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }, null, null)
                if (!keep) ctx.contentResolver.delete(it, null, null)
            }
        }
        rec = null; pfd = null; uri = null
    }
}
