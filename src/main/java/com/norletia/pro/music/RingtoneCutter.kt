/*
 * Cuts a time range out of an audio source into a cache file, copies that file into MediaStore as
 * a ringtone entry, and can set a given URI as the default ringtone. cut picks the route from the
 * MIME string: mp3 sources are cut at byte offsets proportional to time, and other sources have
 * their first audio track remuxed into MPEG-4 without decoding. Every return path of cut deletes
 * the temp file. setAsRingtone is a separate call that takes the URI cut returns.
 */
package com.norletia.pro.music

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/** Knip selectie als ringtone-bestand naar MediaStore (Ringtones/) + zet als beltoon.
 *  Byte-cut voor mp3, audio-track → M4A voor overige bronnen. Geen transcode nodig. */
object RingtoneCutter {
    fun cut(ctx: Context, src: Uri, mime: String, durationMs: Long, startMs: Long, endMs: Long, name: String): Uri? {
        val resolver = ctx.contentResolver
        val ext = if (mime.contains("mpeg") || mime.contains("mp3")) "mp3" else "m4a"
        val tmp = File(ctx.cacheDir, "cut_${System.currentTimeMillis()}.$ext")
        var exRef: MediaExtractor? = null; var muxRef: MediaMuxer? = null
        try {
            if (ext == "mp3") {
                // The source length in bytes drives the offset maths, so an unknown length (-1) or
                // an empty file aborts the cut.
                val total = resolver.openAssetFileDescriptor(src, "r")?.use { it.length } ?: -1L
                if (total <= 0L) { tmp.delete(); return null }
                // Guards the division below when the reported duration is 0.
                val dur = durationMs.coerceAtLeast(1L)
                // Linear time-to-byte mapping: with 3,000,000 bytes and 180,000 ms, a start of
                // 30,000 ms gives a = 500,000 and an end of 60,000 ms gives b = 1,000,000.
                val a = total * startMs / dur
                val b = total * endMs / dur
                resolver.openInputStream(src)?.use { ins ->
                    var skipped = 0L
                    // skip may move less than asked, so it loops; it stops early if the stream
                    // ends.
                    while (skipped < a) { val s = ins.skip(a - skipped); if (s <= 0) break; skipped += s }
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(16 * 1024)
                        var remaining = b - a
                        while (remaining > 0) {
                            // Each read asks for at most the bytes still wanted, capped at the
                            // buffer size, so the Int conversion always fits.
                            val n = ins.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                            if (n <= 0) break
                            out.write(buf, 0, n); remaining -= n
                        }
                    }
                }
            } else {
                // Extraheer de eerste audio-track naar .m4a (geen transcode)
                val ex = MediaExtractor(); exRef = ex; ex.setDataSource(ctx, src, null)
                var idx = -1; var fmt: MediaFormat? = null
                for (i in 0 until ex.trackCount) {
                    val f = ex.getTrackFormat(i)
                    // The first track whose MIME starts with "audio/" wins; a track with no MIME
                    // counts as "".
                    if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) { idx = i; fmt = f; break }
                }
                if (idx < 0 || fmt == null) { ex.release(); exRef = null; tmp.delete(); return null }
                ex.selectTrack(idx)
                val muxer = MediaMuxer(tmp.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); muxRef = muxer
                // MediaMuxer needs every track added before start().
                val muxIdx = muxer.addTrack(fmt); muxer.start()
                val buf = ByteBuffer.allocate(512 * 1024); val info = MediaCodec.BufferInfo()
                // The seek lands on the sync sample at or before startMs, so the output starts on
                // a decodable frame and can begin slightly early.
                ex.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                // Timestamps are rebased to this first sample: a sync point at 29.8 s gives origin
                // 29,800,000 µs, so the first written sample has time 0.
                val origin = ex.sampleTime.coerceAtLeast(0L)
                while (true) {
                    val size = ex.readSampleData(buf, 0); if (size < 0) break
                    // A sample stamped exactly at endMs is still written; only later samples stop
                    // the loop.
                    val t = ex.sampleTime; if (t > endMs * 1000L) break
                    info.offset = 0; info.size = size; info.presentationTimeUs = t - origin
                    info.flags = if ((ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    muxer.writeSampleData(muxIdx, buf, info); ex.advance()
                }
                // The refs are cleared after release so the catch block does not release these
                // objects a second time.
                muxer.stop(); muxer.release(); ex.release(); muxRef = null; exRef = null
            }
            // MediaStore-insert (is_ringtone zodat het in de beltoonkiezer verschijnt)
            val cv = ContentValues().apply {
                // A blank name falls back to a default, and the extension comes from the temp
                // file.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "${name.ifBlank { "NorleTia ringtone" }}.${tmp.extension}")
                put(MediaStore.MediaColumns.MIME_TYPE, if (ext == "mp3") "audio/mpeg" else "audio/mp4")
                put(MediaStore.Audio.Media.IS_RINGTONE, 1)
                put(MediaStore.Audio.Media.IS_MUSIC, 0)
                // RELATIVE_PATH exists only from API 29, so older devices get MediaStore's default
                // location.
                if (Build.VERSION.SDK_INT >= 29) put(MediaStore.MediaColumns.RELATIVE_PATH, "Ringtones")
            }
            val out = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv) ?: run { tmp.delete(); return null }
            resolver.openOutputStream(out)?.use { o -> tmp.inputStream().use { it.copyTo(o) } }
            tmp.delete()
            return out
        } catch (t: Throwable) {
            // Releases whatever is still held; runCatching keeps a failing release from escaping.
            runCatching { muxRef?.release() }; runCatching { exRef?.release() }
            tmp.delete(); return null
        }
    }

    /** Zet een reeds-gemaakte ringtone als beltoon (vereist WRITE_SETTINGS-permission). */
    fun setAsRingtone(ctx: Context, uri: Uri): Boolean {
        // Without the permission, this opens the system settings page for this package and returns
        // false, so the caller must retry after the user grants it.
        if (!Settings.System.canWrite(ctx)) {
            ctx.startActivity(Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return false
        }
        // Any exception while setting the ringtone yields false.
        return runCatching {
            RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE, uri)
            true
        }.getOrDefault(false)
    }
}
