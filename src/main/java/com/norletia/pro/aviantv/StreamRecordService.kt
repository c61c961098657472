package com.norletia.pro.aviantv

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * Records a live stream into a .ts file. HLS playlists are followed segment by
 * segment (highest-bandwidth variant); any other URL is copied directly.
 * Encrypted HLS is refused — screen recording is the fallback.
 */
class StreamRecordService : Service() {
    @Volatile private var running = false

    companion object {
        const val STOP = "stop"
        private const val NOTIF_ID = 8

        /** Recording state shared with the UI; onChange fires whenever it changes. */
        @Volatile var active = false
        @Volatile var bytes = 0L
        @Volatile var startedAt = 0L
        var onChange: (() -> Unit)? = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP only clears the flag. The worker thread notices it, closes the file and posts the
        // cleanup that stops the service.
        if (intent?.action == STOP) {
            running = false
            return START_NOT_STICKY
        }
        // A second start while a recording runs is ignored, so only one recording runs at a time.
        // The flag is cleared only by the main-thread cleanup at the end of run, or by STOP.
        if (running) return START_NOT_STICKY
        val first = intent ?: return START_NOT_STICKY
        // Promote to foreground immediately
        val notif = Out.notif(this, "● Recording stream", first.getStringExtra("title") ?: "",
            STOP, StreamRecordService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else startForeground(NOTIF_ID, notif)

        val src = Sources.live(first.getStringExtra("url")!!)
        val stream = Stream(src, first.getStringExtra("ref"), first.getStringExtra("ua"))
        val title = first.getStringExtra("title") ?: "stream"
        running = true
        active = true
        bytes = 0L
        startedAt = System.currentTimeMillis()
        onChange?.invoke()
        Thread({ run(stream, title) }, "streamrec").start()
        return START_NOT_STICKY
    }

    private fun req(s: Stream, url: String) = Request.Builder().url(url)
        .header("User-Agent", s.userAgent
            ?: "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36")
        .apply { s.referrer?.let { header("Referer", it) } }.build()

    /** Returns the final (post-redirect) URL together with the response body. */
    private fun get(s: Stream, url: String): Pair<String, ByteArray> =
        Health.client.newCall(req(s, url)).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            // The post-redirect URL is returned so relative variant and segment URIs resolve
            // against where the playlist actually came from.
            r.request.url.toString() to r.body!!.bytes()
        }

    private fun run(s: Stream, title: String) {
        var out: BufferedOutputStream? = null
        var target: Out.Target? = null
        var err: String? = null
        try {
            val (firstUrl, firstBody) = get(s, s.url)
            var playlistUrl = firstUrl
            // ISO-8859-1 maps every byte to one char, so decoding never fails on binary or
            // non-UTF-8 bodies.
            var text = String(firstBody, Charsets.ISO_8859_1)
            val isM3u = text.trimStart().startsWith("#EXTM3U")
            // The output is created only after the first fetch succeeds, so a failing URL leaves
            // no file behind.
            target = Out.create(this, "NxTPrO-LiveTV-$title", "ts", "video/mp2t")
            val os = target.uri?.let { contentResolver.openOutputStream(it) }
                ?: FileOutputStream(target.file!!)
            out = os as? BufferedOutputStream ?: BufferedOutputStream(os, 256 * 1024)

            if (isM3u) {
                // Pick the highest-bandwidth variant
                if (text.contains("#EXT-X-STREAM-INF")) {
                    val variants = text.lines().withIndex()
                        .filter { it.value.startsWith("#EXT-X-STREAM-INF") }
                        .mapNotNull { (i, l) -> val bw = Regex("BANDWIDTH=(\\d+)")
                            .find(l)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                            // The variant URI is the first non-blank, non-tag line after the tag.
                            // A missing BANDWIDTH counts as 0, and a tag with no URI after it is
                            // dropped.
                            text.lines().drop(i + 1).firstOrNull {
                                it.isNotBlank() && !it.startsWith("#") }?.trim()?.let { u -> bw to u } }
                    val best = variants.maxByOrNull { it.first }?.second ?: throw IOException("no variant")
                    val (variantUrl, variantBody) = get(s, Health.resolve(playlistUrl, best))
                    playlistUrl = variantUrl
                    text = String(variantBody, Charsets.ISO_8859_1)
                }
                // Encrypted segments can't be recorded
                if (text.contains("#EXT-X-KEY") && !text.contains("METHOD=NONE")) {
                    throw IOException(
                        "This stream is encrypted — use screen recording")
                }
                val seen = LinkedHashSet<String>()
                while (running) {
                    // This shadows the outer target and holds seconds. It defaults to 4 when the
                    // tag is missing or unparsable.
                    var target = 4
                    for (line in text.lines()) {
                        if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                            target = line.substringAfter(':').trim().toIntOrNull() ?: 4 }
                    }
                    for (line in text.lines()) {
                        if (!running) break
                        val t = line.trim()
                        if (t.isEmpty() || t.startsWith("#")) continue
                        val segUrl = Health.resolve(playlistUrl, t)
                        // Live playlists overlap between refreshes, so each segment URL is written
                        // once. A failed segment is already in the set and is not retried.
                        if (!seen.add(segUrl)) continue
                        try {
                            val data = get(s, segUrl).second
                            out!!.write(data)
                            bytes += data.size
                        } catch (_: Throwable) {
                            // Skip a failed segment and keep recording
                        }
                    }
                    // Cap the number of remembered segments
                    while (seen.size > 400) seen.remove(seen.first())
                    if (text.contains("#EXT-X-ENDLIST")) break
                    // Live window: wait ~half the target duration (at least 1 s), then refresh the playlist
                    val waitUntil = System.currentTimeMillis() + (target * 1000L / 2).coerceAtLeast(1000L)
                    // Sleeping in 200 ms steps lets STOP take effect quickly.
                    while (running && System.currentTimeMillis() < waitUntil) Thread.sleep(200)
                    if (!running) break
                    // If the refresh fails, the old text is kept. Its segments are all in the set,
                    // so the next pass writes nothing new.
                    try { text = String(get(s, playlistUrl).second, Charsets.ISO_8859_1) }
                    catch (_: Throwable) { Thread.sleep(1500) }
                    Handler(Looper.getMainLooper()).post { onChange?.invoke() }
                }
            } else {
                // Direct file / TS stream: copy until stopped
                val req = Health.client.newBuilder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .callTimeout(0, TimeUnit.SECONDS)
                    .build().newCall(req(s, s.url)).execute()
                req.use { resp ->
                    val ins = resp.body!!.byteStream()
                    val buf = ByteArray(64 * 1024)
                    while (running) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        out!!.write(buf, 0, n)
                        bytes += n
                    }
                }
            }
        } catch (t: Throwable) {
            err = t.message ?: t.javaClass.simpleName
        } finally {
            // Closing flushes the buffer and must happen before finish publishes the file.
            try { out?.close() } catch (_: Throwable) {}
        }
        val tgt = target; val failMsg = err
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // Any written bytes count as a save, even after an error, so partial recordings are
            // kept.
            if (tgt != null && bytes > 0) {
                Out.finish(this, tgt)
                Out.done(this, "Stream recording saved", Out.where(tgt))
                // Integer division, so 1.5 MB shows as 1.
                Toast.makeText(this, "Saved ${bytes / (1024 * 1024)} MB: ${Out.where(tgt)}",
                    Toast.LENGTH_LONG).show()
            } else {
                // Don't leave empty files behind
                try { tgt?.uri?.let { contentResolver.delete(it, null, null) }
                      tgt?.file?.delete() } catch (_: Throwable) {}
                Toast.makeText(this, "Stream recording failed: ${failMsg ?: "no data"}",
                    Toast.LENGTH_LONG).show()
            }
            running = false
            active = false
            onChange?.invoke()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
