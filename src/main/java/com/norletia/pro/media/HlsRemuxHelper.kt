/*
 * Downloads an HLS stream over HTTP and saves it as one file in the shared Downloads folder. A
 * call fetches the playlist and, for a master playlist, switches to the highest-bandwidth variant.
 * It then fetches every segment in order with the same headers and WebView cookies and appends
 * them to one cache file, which Remux.toContainer may turn into another container. Whichever file
 * results is published through MediaStore on Android Q and later, or copied into the public
 * Downloads directory on older releases. A shared AtomicBoolean lets only one conversion run at a
 * time, toasts are posted to the main looper, and every progress update reuses one notification
 * id.
 */
package com.norletia.pro.media

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager

import androidx.core.app.NotificationCompat

import com.norletia.pro.ui.Notices

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * HLS remux helper:
 * parses playlists → downloads segments in order → writes one .ts → optional container remux via [Remux].
 * Blocking; progress is reported through toasts and a notification.
 */
object HlsRemuxHelper {

    private const val NOTIF_CHANNEL = "norletia_downloads"
    /**
     * One fixed id, so each progress update replaces the previous notification and a cancel clears
     * it.
     */
    private const val NOTIF_ID = 44021
    /**
     * Set by compareAndSet when a conversion starts and cleared in its finally block; any caller
     * arriving while it is true gets null at once.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Toasts are posted through this handler so they reach the UI thread even when the conversion
     * runs on a worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun isHlsOrUnknownStream(url: String, format: String = ""): Boolean {
        val u = url.lowercase(Locale.US)
        val f = format.lowercase(Locale.US)
        if (f in setOf("m3u8", "hls", "mpd", "unknown")) return true
        if (u.contains(".m3u8") || u.contains(".mpd")) return true
        // The extension must be followed by ?, &, # or the end of the URL, so a path such as
        // /video.mp4x does not count as a media file.
        if (u.startsWith("http") && !Regex("\\.(mp4|webm|mkv|mov|m4v|mp3|m4a|aac|ogg|wav|flac)([?&#]|$)", RegexOption.IGNORE_CASE).containsMatchIn(u)) {
            if (u.contains("m3u8") || u.contains("/hls/") || u.contains("playlist") || u.contains("mpegurl")) return true
        }
        return false
    }

    /**
     * Downloads an HLS stream and saves it to Downloads, remuxed when possible, else as .ts.
     * Returns the saved location, or null on failure.
     */
    fun convertM3u8ToMp4Blocking(
        context: Context,
        m3u8Url: String,
        outName: String = "norletia_video.mp4",
        referer: String? = null,
        userAgent: String? = null,
        maxSegments: Int = 400
    ): String? {
        val app = context.applicationContext
        // The early return comes before the try, so the finally block never clears a flag that
        // another call set.
        if (!busy.compareAndSet(false, true)) {
            toast(app, "Conversion already running…")
            return null
        }
        return try {
            toast(app, "Starting HLS → MP4…")
            // This default User-Agent, and the same referer, go on every playlist and segment
            // request of the run.
            val ua = userAgent ?: "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
            var playlist = fetchText(m3u8Url, ua, referer)
            if (playlist.isNullOrBlank()) {
                toast(app, "HLS playlist fetch failed")
                return null
            }
            // A master playlist yields its chosen variant URL; a media playlist yields its own URL
            // unchanged, so the second fetch is skipped.
            val mediaPlaylistUrl = resolveMediaPlaylist(m3u8Url, playlist)
            if (mediaPlaylistUrl != m3u8Url) {
                playlist = fetchText(mediaPlaylistUrl, ua, referer)
            }
            if (playlist.isNullOrBlank()) {
                toast(app, "HLS media playlist fetch failed")
                return null
            }
            // Any EXT-X-KEY tag ends the run, since segments are written exactly as fetched.
            if (playlist.contains("#EXT-X-KEY", ignoreCase = true)) {
                toast(app, "Encrypted HLS not supported")
                return null
            }

            // Segment URIs resolve against the media playlist URL, not the master, and only the
            // first maxSegments (400 by default) are kept, so longer streams are cut short.
            val segments = parseSegmentUrls(mediaPlaylistUrl, playlist).take(maxSegments)
            if (segments.isEmpty()) {
                toast(app, "No HLS segments found")
                return null
            }

            toast(app, "Downloading ${segments.size} segments…")
            // The name is forced to end in .mp4 before sanitizing, and its extension is later
            // replaced by the one actually produced. E.g. outName clip becomes clip.mp4, and a
            // failed remux saves clip.ts.
            val safeBase = MediaDownloadHelper.sanitizeFileName(
                if (outName.endsWith(".mp4", true)) outName else "$outName.mp4"
            )
            // The joined stream goes into the app cache, and a leftover file of the same name from
            // an earlier run is removed first.
            val tsTemp = File(app.cacheDir, "hls_$safeBase")
            if (tsTemp.exists()) tsTemp.delete()

            var written = 0L
            // Segments are fetched and written strictly in playlist order into one stream; a
            // failed fetch throws, which closes the file and lands in the catch below.
            tsTemp.outputStream().use { out ->
                segments.forEachIndexed { index, segUrl ->
                    val bytes = fetchBytes(segUrl, ua, referer)
                        ?: throw IllegalStateException("segment ${index + 1} failed")
                    // A segment that fails to download ends the run, so the output never has
                    // gaps and written counts every byte received.
                    if (bytes != null) {
                        out.write(bytes)
                        written += bytes.size
                    }
                    // Integer division clamped to 1..99 keeps 100 for the final saved state. E.g.
                    // 3 of 400 segments gives 300/400 = 0, shown as 1; 400 of 400 gives 100, shown
                    // as 99.
                    val pct = ((index + 1) * 100 / segments.size).coerceIn(1, 99)
                    // Progress is reported on the first segment, every tenth and the last, so a
                    // 400-segment stream posts 41 updates.
                    if (index == 0 || (index + 1) % 10 == 0 || index == segments.lastIndex) {
                        toast(app, "HLS remux $pct% (${index + 1}/${segments.size})")
                        notifyProgress(app, safeBase, pct, ongoing = true)
                    }
                }
                out.flush()
            }

            // Under 1 KiB, whether counted or on disk, counts as a failed download, and the
            // negative percent cancels the notification.
            if (written < 1024L || tsTemp.length() < 1024L) {
                tsTemp.delete()
                toast(app, "HLS convert failed — empty file")
                notifyProgress(app, safeBase, -1, ongoing = false)
                return null
            }

            // Remux the joined TS; keep the raw .ts if that fails
            val remuxed = Remux.toContainer(listOf(tsTemp), app.cacheDir, "hlsmux_${System.nanoTime()}")
            val finalFile: File
            val finalExt: String
            if (remuxed != null) {
                finalFile = remuxed.file
                finalExt = remuxed.ext
            } else {
                finalFile = tsTemp
                finalExt = "ts"
            }

            // E.g. safeBase clip.mp4 with finalExt ts yields clip.ts.
            val finalName = safeBase.substringBeforeLast('.') + ".$finalExt"
            val savedAt = publishToDownloads(app, finalFile, finalName)
            // Both cache files are removed once publishing returns, whatever its result.
            tsTemp.delete()
            remuxed?.file?.delete()

            if (savedAt == null) {
                toast(app, "Could not save to Downloads")
                notifyProgress(app, safeBase, -1, ongoing = false)
                return null
            }

            // The reported size is the joined TS byte count, not the size of the remuxed file.
            toast(app, "Saved $finalName (${MediaDownloadHelper.formatBytes(written)})")
            notifyProgress(app, safeBase, 100, ongoing = false)
            savedAt
        } catch (e: Throwable) {
            toast(app, "HLS convert error: ${e.message ?: "failed"}")
            notifyProgress(app, "download", -1, ongoing = false)
            null
        } finally {
            // Runs on every path through the try, including its early returns, so a later call can
            // start.
            busy.set(false)
        }
    }

    /**
     * On Q and later the MediaStore row is inserted with IS_PENDING set to 1 so it stays hidden
     * while the bytes are copied, then set back to 0, and the content URI string is returned. A
     * failed insert, a copy error or a failed update falls back to the direct file copy, while a
     * null output stream deletes the row and returns null.
     */
    private fun publishToDownloads(context: Context, src: File, displayName: String): String? {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                fallbackPublicFile(context, src, displayName)
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(
                        MediaStore.MediaColumns.MIME_TYPE,
                        when {
                            displayName.endsWith(".webm", true) -> "video/webm"
                            displayName.endsWith(".ts", true) -> "video/mp2t"
                            else -> "video/mp4"
                        }
                    )
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/NorletiaPro")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return fallbackPublicFile(context, src, displayName)
                try {
                    context.contentResolver.openOutputStream(uri)?.use { out ->
                        src.inputStream().use { it.copyTo(out) }
                    } ?: run {
                        context.contentResolver.delete(uri, null, null)
                        return null
                    }
                } catch (e: Exception) {
                    context.contentResolver.delete(uri, null, null)
                    throw e
                }
                // Clearing first makes the update touch only IS_PENDING and leave the columns set
                // at insert.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)
                registerCompletedDownload(context, displayName, src.length(), uri)
                uri.toString()
            }
        } catch (_: Exception) {
            fallbackPublicFile(context, src, displayName)
        }
    }

    /**
     * Copies into the public Downloads/NorletiaPro directory, replacing a file of the same name,
     * and broadcasts a media scan for it; any failure returns null, and the absolute path is
     * returned on success.
     */
    private fun fallbackPublicFile(context: Context, src: File, displayName: String): String? {
        return try {
            val root = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "NorletiaPro")
            root.mkdirs()
            val dest = File(root, displayName)
            src.copyTo(dest, overwrite = true)
            try {
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)))
            } catch (_: Exception) {}
            registerCompletedDownload(context, displayName, dest.length(), Uri.fromFile(dest))
            dest.absolutePath
        } catch (_: Exception) { null }
    }

    /**
     * Only file URIs with a non-blank path are added to DownloadManager, so a MediaStore content
     * URI leaves this without effect; the length is raised to at least 1 and any exception is
     * swallowed.
     */
    private fun registerCompletedDownload(context: Context, title: String, length: Long, uri: Uri) {
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val path = uri.path
            if (uri.scheme == "file" && !path.isNullOrBlank()) {
                dm.addCompletedDownload(
                    title, "NxT PrO · HLS remux", true,
                    if (title.endsWith(".ts", true)) "video/mp2t" else if (title.endsWith(".webm", true)) "video/webm" else "video/mp4",
                    path, length.coerceAtLeast(1L), true
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * The channel is created only when it is missing, so calling this before every notification is
     * cheap.
     */
    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(NOTIF_CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(NOTIF_CHANNEL, "Downloads", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    /**
     * A negative percent cancels the notification; 0..99 shows a determinate bar with the
     * downloading icon; 100 or more shows a completion notice with no bar. Exceptions are
     * swallowed so notification trouble never ends a conversion.
     */
    private fun notifyProgress(context: Context, title: String, percent: Int, ongoing: Boolean) {
        try {
            ensureChannel(context)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (percent < 0) {
                nm.cancel(NOTIF_ID)
                return
            }
            // The notice is ongoing only while the percent is under 100, so the completion notice
            // can be dismissed.
            val b = NotificationCompat.Builder(context, NOTIF_CHANNEL)
                .setContentTitle(if (percent >= 100) "Download complete" else "Converting HLS → MP4")
                .setContentText(if (percent < 100) "$title · $percent%" else title)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing && percent < 100)
            if (percent in 0..99) {
                b.setProgress(100, percent, false)
                b.setSmallIcon(android.R.drawable.stat_sys_download)
            } else {
                b.setProgress(0, 0, false)
            }
            nm.notify(NOTIF_ID, b.build())
        } catch (_: Exception) {}
    }

    private fun toast(context: Context, msg: String) {
        mainHandler.post {
            // A failing toast is ignored on the main thread instead of crashing it.
            try { Notices.toast(context, msg) } catch (_: Exception) {}
        }
    }

    /**
     * Each EXT-X-STREAM-INF sets a pending bandwidth, and the next non-tag line is that variant's
     * URI. Because the comparison is >=, the later of two equal variants wins. E.g. variants at
     * 800000 then 2500000 pick the second, and a tag with no BANDWIDTH counts as 0. A body without
     * any STREAM-INF tag resolves to its own URL.
     */
    private fun resolveMediaPlaylist(masterUrl: String, body: String): String {
        if (!body.contains("#EXT-X-STREAM-INF", ignoreCase = true)) return masterUrl
        var bestUrl: String? = null
        var bestBw = -1
        val lines = body.lines().map { it.trim() }.filter { it.isNotEmpty() }
        var pendingBw = 0
        for (i in lines.indices) {
            val line = lines[i]
            if (line.startsWith("#EXT-X-STREAM-INF", ignoreCase = true)) {
                pendingBw = Regex("BANDWIDTH=(\\d+)", RegexOption.IGNORE_CASE).find(line)
                    ?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
            } else if (!line.startsWith("#") && pendingBw >= 0) {
                if (pendingBw >= bestBw) {
                    bestBw = pendingBw
                    bestUrl = resolveUrl(masterUrl, line)
                }
                // The reset makes a URI line with no tag before it compare as bandwidth 0.
                pendingBw = 0
            }
        }
        return bestUrl ?: masterUrl
    }

    /**
     * Every non-blank line that is not a tag is taken as a segment URI, kept in playlist order and
     * made absolute against the playlist URL.
     */
    private fun parseSegmentUrls(playlistUrl: String, body: String): List<String> {
        val out = ArrayList<String>()
        for (raw in body.lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            out.add(resolveUrl(playlistUrl, line))
        }
        return out
    }

    private fun resolveUrl(base: String, ref: String): String {
        if (ref.startsWith("http://") || ref.startsWith("https://")) return ref
        return try {
            URL(URL(base), ref).toString()
        } catch (_: Exception) {
            ref
        }
    }

    /**
     * Reads the whole body into memory as UTF-8; any exception, timeouts included, becomes null.
     */
    private fun fetchText(url: String, ua: String, referer: String?): String? {
        return try {
            val conn = open(url, ua, referer)
            val code = conn.responseCode
            // Non-2xx responses read as failure, as does a missing or blank body.
            val stream = if (code in 200..299) conn.inputStream else null
            val text = stream?.let { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }
            }
            conn.disconnect()
            text
        } catch (_: Exception) { null }
    }

    /**
     * Reads one whole segment into memory; a non-2xx status or any exception gives null, which the
     * caller turns into a failed run.
     */
    private fun fetchBytes(url: String, ua: String, referer: String?): ByteArray? {
        return try {
            val conn = open(url, ua, referer)
            val code = conn.responseCode
            if (code !in 200..299) { conn.disconnect(); return null }
            val bytes = BufferedInputStream(conn.inputStream).use { it.readBytes() }
            conn.disconnect()
            bytes
        } catch (_: Exception) { null }
    }

    /**
     * Builds a GET with a 20 s connect and a 45 s read timeout. The Referer defaults to the
     * request URL itself, and Origin is the scheme and host of that referer with no port. Opening
     * the connection does not yet send the request; callers trigger it by reading responseCode.
     */
    private fun open(url: String, ua: String, referer: String?): HttpURLConnection {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000
            readTimeout = 45000
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("User-Agent", ua)
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            val ref = referer?.takeIf { it.isNotBlank() } ?: url
            setRequestProperty("Referer", ref)
            try {
                val u = Uri.parse(ref)
                if (!u.scheme.isNullOrBlank() && !u.host.isNullOrBlank()) {
                    setRequestProperty("Origin", "${u.scheme}://${u.host}")
                }
            } catch (_: Throwable) {}
            try {
                // Cookies come from the WebView store for the request URL, falling back to the
                // referer's only when it is on the same host.
                val cookie = CookieManager.getInstance().getCookie(url)
                    ?: ref.takeIf { Uri.parse(it).host == Uri.parse(url).host }
                        ?.let { CookieManager.getInstance().getCookie(it) }
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
            } catch (_: Throwable) {}
        }
        return conn
    }

    // ── small pure-JVM checks ───────────────────

    fun testParsePlaylistToSegments(masterUrl: String, masterBody: String, mediaBody: String? = null): List<String> {
        // Runs the same variant choice and segment parsing without network access: mediaBody is
        // parsed as the variant playlist only when the master pointed somewhere else, and
        // otherwise masterBody is parsed directly.
        val mediaUrl = resolveMediaPlaylist(masterUrl, masterBody)
        val body = if (mediaBody != null && mediaUrl != masterUrl) mediaBody else masterBody
        return parseSegmentUrls(mediaUrl, body)
    }
}
