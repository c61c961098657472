package com.norletia.pro.media

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64

import androidx.core.content.FileProvider

import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlNames
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.downloads.VideoOpen
import com.norletia.pro.ui.Notices

import java.io.File
import java.util.Locale

/**
 * Download entry points: direct files go through the system DownloadManager, HLS/DASH streams
 * through [NorletiaDownloads], and data: URLs are written straight to Downloads.
 *
 * The enqueue entry points report failures with a toast instead of throwing.
 */
object MediaDownloadHelper {

    // ---------------------------------------------------------------- crash-safe enqueue

    /** Crash-proof download entry point. Runs on the calling thread; a failure is reported with a
     *  toast posted to the main thread and returns -1. */
    fun enqueue(
        context: Context,
        url: String,
        fileName: String,
        mimeType: String? = null,
        userAgent: String? = null,
        referer: String? = null,
        fast: Boolean = false,
    ): Long {
        return try {
            enqueueUnsafe(context, url, fileName, mimeType, userAgent, referer, fast)
        } catch (t: Throwable) {
            // Error toasts use the application context so showing one can never itself crash.
            safeToast(context, "Download failed: ${t.message ?: t.javaClass.simpleName}")
            -1L
        }
    }

    /** Post a toast from any thread, swallowing failures — safe on background threads. */
    fun safeToast(context: Context, msg: String) {
        val app = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            try { Notices.toast(app, msg) } catch (_: Throwable) { }
        }
    }

    private fun enqueueUnsafe(
        context: Context,
        url: String,
        fileName: String,
        mimeType: String?,
        userAgent: String?,
        referer: String?,
        fast: Boolean,
    ): Long {
        if (url.isBlank()) {
            Notices.toast(context, "Invalid download URL")
            return -1L
        }
        val lower = url.lowercase(Locale.US)

        if (lower.startsWith("blob:")) {
            Notices.toast(context, "Blob URL — open the direct http(s) file link to download")
            return -1L
        }
        if (lower.startsWith("data:")) return saveDataUrl(context, url, fileName, mimeType)

        // DRM — never download.
        if (lower.contains("widevine") || lower.contains("playready") ||
            lower.contains("drm=1") || lower.contains("encrypted=true")
        ) {
            Notices.toast(context, "Protected media cannot be downloaded")
            return -1L
        }

        // HLS stream → converted to MP4 by the background downloader.
        if (lower.contains(".m3u8") || lower.contains("mpegurl") || lower.contains("/hls/") ||
            HlsRemuxHelper.isHlsOrUnknownStream(url)
        ) {
            val outputName = sanitizeFileName(
                fileName.ifBlank { guessName(url) },
            ).substringBeforeLast('.')
            NorletiaDownloads.enqueue(
                context,
                url,
                outputName,
                "mp4",
                "video/mp4",
                "hls",
                referer,
                userAgent,
            )
            Notices.toast(context.applicationContext, "Download started · converting to MP4…")
            return 0L
        }
        if (lower.contains(".mpd")) {
            // DASH manifest → converted to MP4 by the background downloader.
            val outputName = sanitizeFileName(
                fileName.ifBlank { guessName(url) },
            ).substringBeforeLast('.')
            NorletiaDownloads.enqueue(
                context,
                url,
                outputName,
                "mp4",
                "video/mp4",
                "dash",
                referer,
                userAgent,
            )
            Notices.toast(context.applicationContext, "Download started · converting to MP4…")
            return 0L
        }

        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            Notices.toast(context, "Unsupported download scheme")
            return -1L
        }

        return systemRequest(context, url, fileName, mimeType, userAgent, referer, fast, showToast = true)
    }

    /**
     * Plain system-DownloadManager request without any toasts. Returns the download id, or a
     * negative value on failure.
     */
    fun enqueueSystemDirect(
        context: Context,
        url: String,
        fileName: String,
        mimeType: String?,
        userAgent: String?,
        referer: String?,
    ): Long {
        return try {
            systemRequest(context, url, fileName, mimeType, userAgent, referer, fast = false, showToast = false)
        } catch (_: Throwable) {
            -1L
        }
    }

    /**
     * Plain system-DownloadManager request (direct file URLs, generic downloads).
     *
     * Returns the download id, -1 on failure, -2 when storage access was denied.
     */
    private fun systemRequest(
        context: Context,
        url: String,
        fileName: String,
        mimeType: String?,
        userAgent: String?,
        referer: String?,
        fast: Boolean,
        showToast: Boolean,
    ): Long {
        return try {
            val safeName = sanitizeFileName(
                fileName.ifBlank { guessName(url) },
            )
            val mime = mimeType?.takeIf { it.isNotBlank() && !it.equals("application/octet-stream", true) }
                ?: guessMime(safeName, url)
            val (finalName, finalMime) = if (
                DlNames.isVideo(mime, safeName) ||
                (safeName.endsWith(".bin", true) && mime.startsWith("video"))
            ) {
                DlNames.finalName(safeName, mime, null, true)
            } else {
                safeName to mime
            }

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(finalName)
                setDescription(if (fast) "NxT PrO · Fast download" else "NxT PrO download")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                if (NorletiaDownloads.privateMode()) {
                    setDestinationInExternalFilesDir(context, null, "PrivateDownloads/$finalName")
                    runCatching { NorletiaDownloads.privateDir(context) }
                    setVisibleInDownloadsUi(false)
                } else {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "NorletiaPro/$finalName")
                }
                if (!finalMime.isNullOrBlank()) setMimeType(finalMime)

                val ua = userAgent?.takeIf { it.isNotBlank() }
                    ?: RequestHeaders.webViewUserAgent?.takeIf { it.isNotBlank() }
                    ?: "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/131.0.6778.135 Mobile Safari/537.36"
                DlNames.headerValue(ua)?.let { safeUa -> addRequestHeader("User-Agent", safeUa) }

                DlNames.headerValue(referer, true)?.let { addRequestHeader("Referer", it) }
                addRequestHeader("Accept", "*/*")
                runCatching {
                    RequestHeaders.cookieLookup(url)?.let { cookiesStr ->
                        DlNames.headerValue(cookiesStr)?.let { addRequestHeader("Cookie", it) }
                    }
                }
                if (fast) addRequestHeader("Accept-Encoding", "identity")
            }

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(request)
            if (showToast) Notices.toast(context, "Download started")
            id
        } catch (e: SecurityException) {
            if (showToast) {
                Notices.toast(
                    context,
                    "Storage permission required for downloads",
                )
            }
            -2L
        } catch (e: Exception) {
            if (showToast) {
                Notices.toast(context, "Download failed: ${e.message ?: "error"}")
            }
            -1L
        }
    }

    // ---------------------------------------------------------------- media by object

    /**
     * Crash-proof download of a [DetectedMedia]. Streams are converted to MP4 in the background,
     * direct files go through [enqueue]; DRM and unsupported streams → toast; nothing throws.
     *
     * [customName] lets the caller pin an exact filename.
     * [fast] marks the request as a fast download and asks for an unencoded transfer.
     */
    fun enqueueMedia(
        context: Context,
        media: DetectedMedia,
        userAgent: String? = null,
        pageUrl: String? = null,
        customName: String? = null,
        fast: Boolean = false,
    ): Long = try {
        enqueueMediaUnsafe(context, media, userAgent, pageUrl, customName, fast)
    } catch (t: Throwable) {
        safeToast(context, "Download failed: ${t.message ?: t.javaClass.simpleName}")
        -1L
    }

    private fun enqueueMediaUnsafe(
        context: Context,
        media: DetectedMedia,
        userAgent: String?,
        pageUrl: String?,
        customName: String?,
        fast: Boolean,
    ): Long {
        if (media.protectedDrm) {
            Notices.toast(context, "Protected media cannot be downloaded")
            return -1L
        }
        if (!media.isDirectDownloadable()) {
            // HLS/DASH stream (or unknown http(s) extension) — converted to MP4 in the background.
            val isHlsOrStream = media.isManifest() ||
                HlsRemuxHelper.isHlsOrUnknownStream(media.url, media.format)
            if (isHlsOrStream) {
                val base = (customName ?: media.displayTitle).substringBeforeLast('.')
                NorletiaDownloads.enqueue(
                    context,
                    media.url,
                    base,
                    "mp4",
                    "video/mp4",
                    if (media.url.lowercase(Locale.US).contains(".mpd") || media.format.equals("mpd", true))
                        "dash" else "hls",
                    pageUrl,
                    userAgent,
                )
                Notices.toast(context.applicationContext, "Download started · converting to MP4…")
                return 0L
            }
            Notices.toast(context, "Stream download failed — play in-app or try a direct MP4 link")
            return -1L
        }

        val raw = customName?.takeIf { it.isNotBlank() } ?: media.displayTitle
        val named = if (raw.contains('.')) raw
        else "$raw.${media.format.takeIf { it != "unknown" && it != "bin" } ?: "mp4"}"
        val finalName = if (named.endsWith(".bin", true)) "${named.substringBeforeLast('.')}.mp4" else named

        return enqueue(
            context = context,
            url = media.url,
            fileName = finalName,
            mimeType = media.mimeHint.ifBlank { null },
            userAgent = userAgent,
            referer = pageUrl,
            fast = fast,
        )
    }

    /**
     * One row of the system [DownloadManager] list, with the name and file URI stored by
     * [renameSaved] taking precedence over the system's values.
     */
    data class DmEntry(
        val id: Long,
        val title: String,
        val url: String,
        val status: Int,
        val reason: Int,
        val bytesSoFar: Long,
        val bytesTotal: Long,
        val localUri: String?,
        val mediaType: String?,
        val lastModifiedMs: Long,
    ) {
        val progress: Float
            get() = when (status) {
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_PAUSED,
                -> if (bytesTotal > 0) (bytesSoFar.toFloat() / bytesTotal).coerceIn(0f, 0.99f) else 0.05f
                DownloadManager.STATUS_SUCCESSFUL -> 1f
                DownloadManager.STATUS_FAILED -> -1f
                else -> 0f
            }

        val statusLabel: String
            get() = when (status) {
                DownloadManager.STATUS_PENDING -> "Pending"
                DownloadManager.STATUS_RUNNING -> "Downloading"
                DownloadManager.STATUS_PAUSED -> "Paused"
                DownloadManager.STATUS_SUCCESSFUL -> "Done"
                DownloadManager.STATUS_FAILED -> "Failed"
                else -> "Unknown"
            }

        val sizeLabel: String
            get() = when {
                status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED ->
                    "${formatBytes(bytesSoFar)} / ${if (bytesTotal > 0) formatBytes(bytesTotal) else "…"}"
                status == DownloadManager.STATUS_SUCCESSFUL && bytesTotal > 0 -> formatBytes(bytesTotal)
                status == DownloadManager.STATUS_SUCCESSFUL && bytesSoFar > 0 -> formatBytes(bytesSoFar)
                status == DownloadManager.STATUS_FAILED -> "Failed"
                else -> "—"
            }

        val mimeHint: String
            get() {
                val m = (title + " " + (mediaType ?: "") + " " + url).lowercase(Locale.US)
                return when {
                    "video" in m || ".mp4" in m || ".webm" in m || ".mkv" in m -> "video"
                    "image" in m || ".jpg" in m || ".jpeg" in m || ".png" in m ||
                        ".webp" in m || ".gif" in m -> "image"
                    "pdf" in m -> "pdf"
                    "zip" in m || "rar" in m -> "zip"
                    "audio" in m || ".mp3" in m || ".m4a" in m -> "audio"
                    else -> "file"
                }
            }
    }

    /**
     * Reads every system DownloadManager row, skipping the ones hidden via [forget]. Sorted
     * newest-first; an empty list if the rows cannot be read.
     */
    fun queryAll(context: Context): List<DmEntry> {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: return emptyList()
        val cursor = try {
            dm.query(DownloadManager.Query())
        } catch (_: Exception) {
            null
        } ?: return emptyList()
        val out = ArrayList<DmEntry>()
        try {
            cursor.use { c ->
                val idIdx = c.getColumnIndex(DownloadManager.COLUMN_ID)
                val titleIdx = c.getColumnIndex(DownloadManager.COLUMN_TITLE)
                val urlIdx = c.getColumnIndex(DownloadManager.COLUMN_URI)
                val statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON)
                val soFarIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val uriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val mimeIdx = c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)
                val tsIdx = c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)
                val prefs = context.getSharedPreferences("norletia_dm_list", Context.MODE_PRIVATE)
                val hidden = prefs.getStringSet("hidden", emptySet<String>()) ?: emptySet<String>()
                while (c.moveToNext()) {
                    val entryId = if (idIdx >= 0) c.getLong(idIdx) else -1L
                    if (hidden.contains(entryId.toString())) continue

                    val title = prefs.getString("name_$entryId", null)
                        ?: (if (titleIdx >= 0) c.getString(titleIdx) else null)
                            ?.ifBlank { "Download" } ?: "Download"
                    val urlVal = if (urlIdx >= 0) c.getString(urlIdx) else null
                    val statusVal = if (statusIdx >= 0) c.getInt(statusIdx) else 0
                    val reasonVal = if (reasonIdx >= 0) c.getInt(reasonIdx) else 0
                    val soFar = if (soFarIdx >= 0) c.getLong(soFarIdx) else 0L
                    val total = if (totalIdx >= 0) c.getLong(totalIdx) else -1L
                    val localUriRaw = if (uriIdx >= 0) c.getString(uriIdx) else null
                    val localUriVal = prefs.getString("uri_$entryId", null) ?: localUriRaw
                    val mimeVal = if (mimeIdx >= 0) c.getString(mimeIdx) else null
                    val tsVal = if (tsIdx >= 0) c.getLong(tsIdx) else System.currentTimeMillis()
                    out += DmEntry(
                        id = entryId,
                        title = title,
                        url = urlVal ?: "",
                        status = statusVal,
                        reason = reasonVal,
                        bytesSoFar = soFar,
                        bytesTotal = total,
                        localUri = localUriVal,
                        mediaType = mimeVal,
                        lastModifiedMs = tsVal,
                    )
                }
            }
        } catch (_: Exception) {
            return emptyList()
        }
        return out.sortedByDescending { it.lastModifiedMs }
    }

    /** Hide the DownloadManager row [id] from the list (best-effort, safe). */
    fun forget(context: Context, id: Long): Boolean = runCatching {
        val prefs = context.getSharedPreferences("norletia_dm_list", Context.MODE_PRIVATE)
        val hidden = prefs.getStringSet("hidden", emptySet<String>()).orEmpty()
        prefs.edit().putStringSet("hidden", hidden + id.toString()).apply()
        true
    }.getOrDefault(false)

    /**
     * Rename a finished download. Content URIs are renamed in place; file URIs are renamed on
     * disk, falling back to the MediaStore Downloads row with the old display name. The new name
     * (and URI, if it changed) is remembered for the list. Returns the new name, or null if the
     * rename could not be applied.
     */
    fun renameSaved(context: Context, entry: DmEntry, input: String): String? {
        val newName = NorletiaDownloads.sanitizeRename(entry.title, input) ?: return null
        val uri = entry.localUri.orEmpty().takeIf { it.isNotBlank() } ?: return null
        val prefs = context.getSharedPreferences("norletia_dm_list", Context.MODE_PRIVATE)
        return runCatching {
            val parsed = Uri.parse(uri)
            if (parsed.scheme != "file") {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, newName)
                }
                if (context.contentResolver.update(parsed, values, null, null) > 0) {
                    prefs.edit().putString("name_${entry.id}", newName).apply()
                    return@runCatching newName
                }
                return@runCatching null
            }
            val path = parsed.path ?: return@runCatching null
            val src = File(path)
            val dest = File(src.parentFile, newName)
            if (src.exists() && !dest.exists() && src.renameTo(dest)) {
                prefs.edit()
                    .putString("name_${entry.id}", newName)
                    .putString("uri_${entry.id}", Uri.fromFile(dest).toString())
                    .apply()
                runCatching {
                    MediaScannerConnection.scanFile(
                        context, arrayOf(src.absolutePath, dest.absolutePath), null, null,
                    )
                }
                return@runCatching newName
            }
            if (Build.VERSION.SDK_INT < 29) return@runCatching null
            // Resolve the MediaStore row by its old display name so we can update by id.
            val old = src.name
            val col = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val rowUri = context.contentResolver.query(
                col, arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.DISPLAY_NAME}=?", arrayOf(old), null,
            )?.use<Cursor, Uri?> { c ->
                if (c.moveToFirst()) {
                    val id = c.getLong(0)
                    ContentUris.withAppendedId(col, id)
                } else null
            } ?: return@runCatching null
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, newName)
            }
            val n = context.contentResolver.update(rowUri, values, null, null)
            if (n > 0) {
                prefs.edit()
                    .putString("name_${entry.id}", newName)
                    .putString("uri_${entry.id}", rowUri.toString())
                    .apply()
                newName
            } else null
        }.getOrNull()
    }

    /** Remove/cancel the download in the system DownloadManager. */
    fun remove(context: Context, id: Long) {
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.remove(id)
            Notices.toast(context, "Removed")
        } catch (e: Exception) {
            Notices.toast(context, "Remove failed")
        }
    }

    /**
     * Open a finished download — videos first in the app's player via [VideoOpen.openInNorleTia];
     * otherwise [Intent.ACTION_VIEW] to any installed app. Clear message if nothing can open the file.
     */
    fun open(context: Context, entry: DmEntry) {
        val uri = resolveOpenUri(context, entry)
        if (uri == null) {
            Notices.toast(context, "File not available yet")
            return
        }
        val mime = entry.mediaType?.takeIf { it.isNotBlank() }
            ?: guessMime(entry.title, entry.url)
        if (VideoOpen.isVideo(mime, entry.title)) {
            runCatching {
                VideoOpen.openInNorleTia(context, uri.toString(), entry.title)
                return
            }
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Open with"))
        } catch (e: ActivityNotFoundException) {
            Notices.toast(context, "No app can open this file")
        } catch (e: Exception) {
            Notices.toast(context, "Open failed: ${e.message}")
        }
    }

    /** Open the system download [id]; false when the list no longer holds it. */
    fun open(context: Context, id: Long): Boolean {
        val entry = queryAll(context).firstOrNull { it.id == id } ?: return false
        open(context, entry)
        return true
    }

    /** Delete the file of system download [id] (also at the place [renameSaved] moved it to) and its row. */
    fun delete(context: Context, id: Long): Boolean = runCatching {
        val prefs = context.getSharedPreferences("norletia_dm_list", Context.MODE_PRIVATE)
        prefs.getString("uri_$id", null)?.let { Uri.parse(it) }?.let { u ->
            if (u.scheme == "file") File(u.path ?: "").delete() else context.contentResolver.delete(u, null, null)
        }
        prefs.edit().remove("name_$id").remove("uri_$id").apply()
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.remove(id) > 0
    }.getOrDefault(false)

    /** Share a finished download as a stream (or its URL when no local file is available). */
    fun share(context: Context, entry: DmEntry) {
        val uri = resolveOpenUri(context, entry)
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                if (uri != null) {
                    type = entry.mediaType?.takeIf { it.isNotBlank() } ?: "*/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, entry.url)
                }
                putExtra(Intent.EXTRA_SUBJECT, entry.title)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(Intent.createChooser(send, "Share"))
        } catch (_: Exception) {
            Notices.toast(context, "Share failed")
        }
    }

    /** Open the system's downloads UI, falling back to the app's settings page. */
    fun openSystemDownloads(context: Context) {
        try {
            context.startActivity(
                Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {
            try {
                val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(i)
            } catch (_: Exception) { }
        }
    }

    private fun resolveOpenUri(context: Context, entry: DmEntry): Uri? {
        val raw = entry.localUri.orEmpty()
        if (raw.isBlank()) return null
        return try {
            val parsed = Uri.parse(raw)
            when (parsed.scheme?.lowercase(Locale.US)) {
                "content" -> parsed
                "file" -> {
                    val f = File(parsed.path ?: return parsed)
                    if (!f.exists()) return parsed
                    runCatching {
                        FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            f,
                        )
                    }.getOrElse { parsed }
                }
                else -> {
                    val f = File(raw.removePrefix("file://"))
                    if (f.exists()) {
                        runCatching {
                            FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                f,
                            )
                        }.getOrElse { Uri.fromFile(f) }
                    } else {
                        parsed
                    }
                }
            }
        } catch (_: Exception) {
            runCatching { Uri.parse(raw) }.getOrNull()
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Replaces characters not allowed in file names, trims dots/spaces and caps the length at 120. */
    fun sanitizeFileName(name: String): String {
        val cleaned = Regex("[\\\\/:*?\"<>|\\u0000-\\u001f\\u007f]").replace(name, "_")
            .trim()
            .trim('.', ' ')
            .take(120)
        return cleaned.ifBlank { "downloadfile_${System.currentTimeMillis() % 100000}.bin" }
    }

    fun guessName(url: String): String =
        try {
            val last = Uri.parse(url).lastPathSegment?.substringBefore('?') ?: ""
            if (last.isNotBlank() && '.' in last) last else "downloadfile.bin"
        } catch (_: Exception) {
            "downloadfile.bin"
        }

    /** MIME type guessed from extensions or keywords in the name and URL. */
    fun guessMime(name: String, url: String): String {
        val s = "$name $url".lowercase(Locale.US)
        return when {
            ".webm" in s -> "video/webm"
            ".mkv" in s -> "video/x-matroska"
            ".mp4" in s || "video" in s -> "video/mp4"
            ".mp3" in s -> "audio/mpeg"
            ".m4a" in s -> "audio/mp4"
            ".pdf" in s -> "application/pdf"
            ".png" in s -> "image/png"
            ".jpg" in s || ".jpeg" in s -> "image/jpeg"
            ".webp" in s -> "image/webp"
            ".gif" in s -> "image/gif"
            ".zip" in s -> "application/zip"
            else -> "application/octet-stream"
        }
    }

    private fun saveDataUrl(
        context: Context,
        dataUrl: String,
        fileName: String,
        mimeType: String?,
    ): Long {
        return try {
            val comma = dataUrl.indexOf(',')
            if (comma <= 0) return -1L
            val meta = dataUrl.substring(5, comma)
            val isBase64 = meta.contains(";base64", ignoreCase = true)
            val mime = mimeType ?: meta.substringBefore(';').ifBlank { "application/octet-stream" }
            val data = dataUrl.substring(comma + 1)
            val bytes = if (isBase64) {
                Base64.decode(data, Base64.DEFAULT)
            } else {
                Uri.decode(data).toByteArray()
            }
            val name = sanitizeFileName(fileName.ifBlank { "download.bin" })

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "NorletiaPro",
                ).apply { mkdirs() }
                File(dir, name).writeBytes(bytes)
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/NorletiaPro")
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return -1L
                context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)
            }
            Notices.toast(context, "Saved $name")
            0L
        } catch (_: Exception) {
            Notices.toast(context, "Data URL save failed")
            -1L
        }
    }

    // ---------------------------------------------------------------- format helpers

    fun formatBytes(b: Long): String = when {
        b < 0 -> "—"
        b < 1024 -> "$b B"
        b / 1024.0 < 1024 -> "%.1f KB".format(Locale.US, b / 1024.0)
        b / 1024.0 / 1024.0 < 1024 -> "%.2f MB".format(Locale.US, b / 1024.0 / 1024.0)
        else -> "%.2f GB".format(Locale.US, b / 1024.0 / 1024.0 / 1024.0)
    }
}
