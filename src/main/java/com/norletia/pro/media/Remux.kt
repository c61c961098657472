package com.norletia.pro.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import java.io.File
import java.nio.ByteBuffer

/**
 * Copies already-encoded tracks straight into an MP4 or WebM muxer, without
 * re-encoding. AV1 is only accepted in MP4 on API 34 and above.
 */
object Remux {

    data class Out(val file: File, val ext: String, val mime: String)

    /** Codecs accepted by the MP4 muxer. */
    private val MP4_OK = setOf(
        "video/avc", "video/hevc", "video/mp4v-es",
        "video/3gpp",
        "audio/mp4a-latm", "audio/3gpp", "audio/amr-wb",
    )

    /** Codecs accepted by the WebM muxer. */
    private val WEBM_OK = setOf(
        "video/x-vnd.on2.vp8", "video/x-vnd.on2.vp9",
        "audio/opus", "audio/vorbis",
    )

    fun containerFor(
        mimes: List<String>,
        sdk: Int = Build.VERSION.SDK_INT,
    ): String? {
        /**
         * An empty list fits no container.
         */
        if (mimes.isEmpty()) return null
        val mp4Codecs = MP4_OK + if (sdk >= 34) setOf("video/av01") else emptySet()
        /**
         * MP4 is checked first; every mime must be in one set or the result is null.
         */
        if (mimes.all { it in mp4Codecs }) return "mp4"
        if (mimes.all { it in WEBM_OK }) return "webm"
        return null
    }

    fun needsRemux(sniffed: String?): Boolean =
        sniffed == "ts" || sniffed == "mkv" || sniffed == "webm"

    /**
     * When the rebased time ([rawUs] + [offsetUs]) falls more than 0.5 s behind
     * [prevOutUs] or jumps more than 10 s past it, it is treated as a stream
     * boundary: returns a new offset that places the sample one frame
     * ([frameUs]) after [prevOutUs]. Otherwise [offsetUs] is kept.
     */
    fun discontinuityOffset(
        prevOutUs: Long,
        rawUs: Long,
        offsetUs: Long,
        frameUs: Long = 33_000L,
    ): Long {
        val target = rawUs + offsetUs
        return if (prevOutUs >= 0 &&
            (target < prevOutUs - 500_000 || target > prevOutUs + 10_000_000)
        ) {
            // For example, prevOutUs 1_000_000, rawUs 200_000 and offsetUs 0 give a target 800 ms
            // behind, so the new offset is 1_000_000 + 33_000 - 200_000 = 833_000 and the sample
            // lands at 1_033_000.
            prevOutUs + frameUs - rawUs
        } else {
            offsetUs
        }
    }

    /**
     * Remux the first video and first audio track found in [inputs] into one
     * MP4 or WebM file named `<baseName>.<ext>` in [outDir]. Returns null if
     * no track is usable, the codec mix fits no container, or muxing fails.
     * [onProgress] gets 0..90 while muxing and 100 when done.
     */
    fun toContainer(
        inputs: List<File>,
        outDir: File,
        baseName: String,
        onProgress: (Int) -> Unit = {},
    ): Out? {
        data class Pick(val ex: MediaExtractor, val track: Int, val fmt: MediaFormat)

        val extractors = ArrayList<MediaExtractor>()
        var muxer: MediaMuxer? = null
        // File to remove if anything fails
        var dst: File? = null
        try {
            // Pick the first video + first audio track across all inputs and
            // interleave their samples in timestamp order.
            val picks = ArrayList<Pick>()
            var V = false; var A = false
            for (file in inputs) {
                if (!file.exists() || file.length() == 0L) continue
                val ex = MediaExtractor()
                // The failed extractor is released here because it is not yet in the list that
                // finally releases.
                try { ex.setDataSource(file.absolutePath) } catch (t: Throwable) {
                    runCatching { ex.release() }; continue
                }
                extractors.add(ex)
                var keptHere = false
                for (t in 0 until ex.trackCount) {
                    val fmt = ex.getTrackFormat(t)
                    val mt = fmt.getString(MediaFormat.KEY_MIME) ?: ""
                    when {
                        mt.startsWith("video/") && !V -> {
                            V = true; keptHere = true; picks.add(Pick(ex, t, fmt))
                        }
                        mt.startsWith("audio/") && !A -> {
                            A = true; keptHere = true; picks.add(Pick(ex, t, fmt))
                        }
                    }
                }
                // Clears every track selection on this extractor; only the picked tracks are
                // selected again before reading.
                if (keptHere) for (t in 0 until ex.trackCount) {
                    runCatching { ex.unselectTrack(t) }
                }
            }
            if (picks.isEmpty()) return null

            val mime = picks.map { it.fmt.getString(MediaFormat.KEY_MIME) ?: "" }
            val ext = containerFor(mime) ?: return null
            // Muxing goes to a separate ".raw" file and dst tracks it, so a failure deletes only
            // that file.
            val raw = File(outDir, "$baseName.raw.$ext"); dst = raw; raw.delete()
            val mux = MediaMuxer(raw.absolutePath,
                if (ext == "mp4") MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
                else MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)
            muxer = mux
            // Keyed by extractor and track index because track indexes are local to each
            // extractor.
            val outIdx = HashMap<Pair<MediaExtractor, Int>, Int>()
            picks.forEach { (ex, t, fmt) ->
                outIdx[ex to t] = mux.addTrack(fmt)
            }
            // MediaMuxer needs every track added before start().
            mux.start()

            // Longest track duration in microseconds, 0 when no track reports one, which turns off
            // progress reporting.
            val dur = picks.map { (_, _, fmt) ->
                runCatching { if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) else 0L }.getOrDefault(0L)
            }.max()

            // Select the picked tracks on each extractor and rewind it; the
            // earliest non-negative sample time becomes the zero point.
            picks.map { it.ex }.distinct().forEach { ex ->
                picks.filter { it.ex === ex }.forEach { ex.selectTrack(it.track) }
                ex.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            }
            // Rebasing on the earliest first sample makes output start near 0; 0 is used when no
            // extractor has a sample.
            val base = picks
                .map { it.ex }
                .distinct()
                .mapNotNull { ex -> val t = ex.sampleTime; if (t >= 0) t else null }
                .minOrNull() ?: 0L
            val extractorsPicked = picks.map { it.ex }.distinct()
            val active = ArrayList(extractorsPicked)

            // Starts with a 2 MiB direct buffer.
            var buf: ByteBuffer = ByteBuffer.allocateDirect(2 shl 20)
            val info = MediaCodec.BufferInfo()
            var pct = -1
            // Last written timestamp and current discontinuity offset per
            // (extractor, track).
            val lastBits = HashMap<Pair<MediaExtractor, Int>, Long>()
            val discOffset = HashMap<Pair<MediaExtractor, Int>, Long>()
            while (active.isNotEmpty()) {
                // Picks the extractor whose next sample is earliest so the tracks stay
                // interleaved; a negative sampleTime means no more samples, so it sorts last.
                val ex = active.fold(active[0]) { a, b ->
                    val a2 = a.sampleTime.let { if (it < 0) Long.MAX_VALUE else it }
                    val b2 = b.sampleTime.let { if (it < 0) Long.MAX_VALUE else it }
                    if (a2 <= b2) a else b
                }
                val idx = ex.sampleTrackIndex
                if (idx < 0) { active.remove(ex); continue }
                val size = if (Build.VERSION.SDK_INT >= 28) ex.sampleSize else -1L
                // Grows the buffer with 1024 bytes of slack when the next sample is larger.
                if (size > buf.capacity()) buf = ByteBuffer.allocateDirect((size + 1024).toInt())
                buf.clear()
                val n = ex.readSampleData(buf, 0)
                if (n < 0) { active.remove(ex); continue }
                val pair = ex to idx
                val localUs = ex.sampleTime - base
                // -1 marks a track with no sample written yet, so discontinuityOffset leaves its
                // offset unchanged.
                val prev = lastBits[pair] ?: -1L
                val off = discontinuityOffset(prev, localUs, discOffset[pair] ?: 0L)
                discOffset[pair] = off
                // Never lets a track's timestamp go backwards, even inside the 0.5 s tolerance
                // that discontinuityOffset keeps.
                val pt = maxOf((localUs + off), if (prev >= 0) prev else 0L)
                outIdx[pair]?.let { tOut ->
                    info.offset = 0; info.size = n
                    info.presentationTimeUs = pt
                    info.flags = if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    mux.writeSampleData(tOut, buf, info)
                    lastBits[pair] = pt
                }
                if (dur > 0) {
                    // For example, pt 5_000_000 with dur 10_000_000 reports 45.
                    val p = (pt.toDouble() / dur * 90).toInt().coerceIn(0, 90)
                    // Reports only when the integer percent changes; exceptions from the callback
                    // are ignored.
                    if (p != pct) { pct = p; runCatching { onProgress(p) } }
                }
                if (!ex.advance()) active.remove(ex)
            }
            mux.stop()
            mux.release()
            // Cleared so the catch block does not release the muxer a second time.
            muxer = null
            // For MP4 try FastStart first and fall back to renaming the raw file.
            val target = File(outDir, "$baseName.$ext").also { it.delete() }
            if (ext == "mp4") {
                val fast = runCatching { FastStart.process(raw, target) }.getOrDefault(false)
                // When FastStart fails, the raw file is renamed into place instead.
                if (!fast) { target.delete(); if (!raw.renameTo(target)) return null }
                raw.delete()
            } else {
                if (!raw.renameTo(target)) return null
            }
            dst = target
            onProgress(100)
            return Out(target, ext, if (ext == "mp4") "video/mp4" else "video/webm")
        } catch (_: Throwable) {
            runCatching { dst?.delete() }
            runCatching { muxer?.release() }
        } finally {
            extractors.forEach { runCatching { it.release() } }
        }
        return null
    }
}
