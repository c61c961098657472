package com.norletia.pro.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Extracts the first remuxable audio stream (AAC into .m4a, Opus or Vorbis
 * into .webm) from a container WITHOUT re-encoding.
 *
 * This is a remux: [android.media.MediaExtractor] pulls compressed samples
 * out of the source and [android.media.MediaMuxer] writes them into the
 * matching container. No decoder is involved, so it's lossless.
 * Any failure yields null.
 *
 * If the source reports PSSH (DRM) info we refuse, so we never write out
 * bytes that are still ciphertext.
 */
object AudioExtractor {
    data class Result(val file: File, val mime: String, val ext: String)

    fun canRemux(mime: String): Boolean =
        mime == MediaFormat.MIMETYPE_AUDIO_AAC ||
            mime == MediaFormat.MIMETYPE_AUDIO_OPUS ||
            mime == MediaFormat.MIMETYPE_AUDIO_VORBIS

    fun extract(input: File, outDir: File, baseName: String): Result? {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var partial: File? = null
        return try {
            extractor.setDataSource(input.absolutePath)

            var trackIndex = -1
            var trackFormat: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("audio/") && canRemux(mime)) {
                    trackIndex = i; trackFormat = f; break
                }
            }
            if (trackIndex < 0 || trackFormat == null) return null

            // Refuse protected streams.
            val pssh = extractor.psshInfo
            if (pssh != null && pssh.isNotEmpty()) return null

            val mime = trackFormat.getString(MediaFormat.KEY_MIME)!!
            val (fmt, ext, outMime) = when (mime) {
                MediaFormat.MIMETYPE_AUDIO_AAC ->
                    Triple(MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, "m4a", "audio/mp4")
                else ->
                    Triple(MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM, "webm", "audio/webm")
            }

            val outFile = File(outDir, "$baseName.$ext").also { it.delete() }
            partial = outFile
            muxer = MediaMuxer(outFile.absolutePath, fmt)
            val dstTrack = muxer.addTrack(trackFormat)
            muxer.start()

            extractor.selectTrack(trackIndex)
            val bufSize = if (trackFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                maxOf(trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), 64 * 1024)
            else 512 * 1024
            val buffer = ByteBuffer.allocate(bufSize)
            val info = MediaCodec.BufferInfo()

            var wrote = 0
            while (true) {
                buffer.clear()
                val sz = extractor.readSampleData(buffer, 0)
                if (sz < 0) break
                info.offset = 0
                info.size = sz
                info.presentationTimeUs = extractor.sampleTime
                info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                    MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                muxer.writeSampleData(dstTrack, buffer, info)
                wrote++
                extractor.advance()
            }

            muxer.stop()
            if (wrote <= 0 || outFile.length() <= 0) {
                outFile.delete(); null
            } else {
                Result(outFile, outMime, ext)
            }
        } catch (t: Throwable) {
            runCatching { partial?.delete() }
            null
        } finally {
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
    }
}
