package com.norletia.pro.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/**
 * Everything needed to act on a long-pressed image: fetch its bytes (passing
 * cookies / UA / referer along), then let them be copied to the clipboard,
 * shared via FileProvider, or saved to Downloads.
 *
 * Copy/Share route through a cache file + FileProvider URI rather than
 * putting the image bytes into the clipboard/Intent.
 */
object ImageActions {

    class Fetched(val bytes: ByteArray, val mime: String) {
        /**
         * Unknown mime types get "jpg", and "jpeg" is shortened to "jpg".
         */
        val ext: String
            get() = android.webkit.MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mime)?.let { if (it == "jpeg") "jpg" else it } ?: "jpg"
    }

    /** Fetches an image (or decodes a data: URI) into bytes + a real mime type. */
    fun fetch(url: String, referer: String?, userAgent: String?): Fetched {
        if (url.startsWith("data:")) {
            // "data:image/svg+xml;base64,AAA" gives "image/svg+xml"; "data:,hi" has no type and
            // becomes image/png.
            val mime = url.substringBefore(',').removePrefix("data:").substringBefore(';')
                .ifBlank { "image/png" }
            val bytes = if (url.substringBefore(',').contains(";base64")) {
                android.util.Base64.decode(url.substringAfter(','), android.util.Base64.DEFAULT)
            } else {
                // Without ";base64" the payload is percent-encoded text, stored as its UTF-8
                // bytes.
                Uri.decode(url.substringAfter(',')).toByteArray(Charsets.UTF_8)
            }
            return Fetched(bytes, mime)
        }

        var currentUrl = url
        // Redirects are followed by hand so each hop gets its own cookies, UA and referer, and
        // http/https switches are followed too; after five redirect hops, the loop ends and the
        // throw below runs.
        repeat(5) {
            val conn = (java.net.URL(currentUrl).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                instanceFollowRedirects = false
                userAgent?.let { setRequestProperty("User-Agent", it) }
                referer?.let { setRequestProperty("Referer", it) }
                setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                runCatching {
                    android.webkit.CookieManager.getInstance().getCookie(currentUrl)
                        ?.let { setRequestProperty("Cookie", it) }
                }
            }
            try {
                val code = conn.responseCode
                if (code in 300..399) {
                    val location = conn.getHeaderField("Location")
                        ?: throw IllegalStateException("Redirect without location")
                    currentUrl = java.net.URL(java.net.URL(currentUrl), location).toString()
                    // Acts as a continue: the next iteration requests the new URL.
                    return@repeat
                }
                if (code !in 200..299) throw IllegalStateException("HTTP $code")
                // 40 MiB is 41,943,040 bytes; contentLengthLong is -1 when the header is absent,
                // so only declared lengths are checked here.
                if (conn.contentLengthLong > 40L * 1024 * 1024) throw IllegalStateException("Image too large")

                val bytes = conn.inputStream.use { it.readBytes() }
                val headerMime = conn.contentType.orEmpty().substringBefore(';').trim()
                // A blank or non-image type (e.g. application/octet-stream) falls back to the URL
                // extension, and finally to image/jpeg.
                val mime = headerMime.ifBlank { guessMime(currentUrl) }.let {
                    if (it.startsWith("image/")) it else guessMime(currentUrl)
                }
                return Fetched(bytes, mime)
            } finally {
                conn.disconnect()
            }
        }
        throw IllegalStateException("Too many redirects")
    }

    private fun guessMime(u: String): String =
        android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(u)?.lowercase() ?: "")
            ?: "image/jpeg"

    /** Writes the fetched bytes into the cache and returns a FileProvider Uri. */
    fun toCacheUri(ctx: Context, f: Fetched): Uri {
        val dir = File(ctx.cacheDir, "shared_images").apply { mkdirs() }
        // Prune images older than an hour so the cache doesn't grow forever.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 3_600_000 }
            ?.forEach { it.delete() }
        // Names are unique per millisecond; two writes in the same millisecond share one file.
        val file = File(dir, "image_${System.currentTimeMillis()}.${f.ext}")
        file.writeBytes(f.bytes)
        // The authority must match a FileProvider declared for this package, or this throws.
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    }

    /** Puts the image itself (not just a URL) on the clipboard via a content Uri. */
    fun copyToClipboard(ctx: Context, uri: Uri) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newUri(ctx.contentResolver, "Image", uri))
    }

    /** Share sheet for an already-cached image Uri. */
    fun shareIntent(uri: Uri, mime: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.let {
            // The chooser also carries the read grant, and NEW_TASK lets a non-Activity context
            // start it.
            Intent.createChooser(it, "Share image")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

    /** Saves the fetched bytes to Downloads; returns the new file's Uri (or null). */
    fun saveBytesToDownloads(ctx: Context, f: Fetched, baseName: String): Uri? {
        // "my photo (1)" becomes "my_photo_1_", capped at 60 characters before the extension.
        val safeName = baseName.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(60).ifBlank { "image" }
        val fileName = "$safeName.${f.ext}"

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, f.mime)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/NorletiaPro")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(f.bytes) }
            uri
        } else {
            val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "NorletiaPro").apply { mkdirs() }
            val file = File(dir, fileName).also { it.writeBytes(f.bytes) }
            android.net.Uri.fromFile(file)
        }
    }

    fun fileNameFor(url: String): String {
        if (url.startsWith("data:")) return "image"
        val uri = Uri.parse(url)
        // "/a/photo.final.png" gives "photo.final"; the query string is not part of the path
        // segment.
        val name = uri.lastPathSegment?.substringBeforeLast('.').orEmpty()
        return name.ifBlank { "image" }
    }
}
