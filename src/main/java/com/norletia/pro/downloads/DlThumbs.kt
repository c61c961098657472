/*
 * Produces thumbnails for downloaded files and holds the tile-view preference. load sorts a file
 * into image, video or audio with kind, returns a cached bitmap if there is one, and otherwise
 * decodes on the IO dispatcher. Successes go into a byte-sized LRU cache; failed URIs go into a
 * miss set so they are not tried again. decode first asks the system for a thumbnail of content
 * URIs, then falls back by kind. DlThumb seeds itself from the cache and calls load only when
 * nothing is cached.
 */
package com.norletia.pro.downloads

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.util.Size
import androidx.compose.runtime.mutableStateOf
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.Frost

/** Thumbnails for downloaded files, decoded locally and kept in an in-memory
 *  cache. Failed lookups are remembered so they are not retried. */
object DlThumbs {
    /**
     * These sets are checked against the lowercased extension when the mime type does not settle
     * the kind.
     */
    private val AUDIO = setOf("mp3", "m4a", "flac", "ogg", "opus", "wav", "aac")
    private val VIDEO = setOf("mp4", "mkv", "webm", "3gp", "mov", "avi", "m4v", "ts")
    private val IMAGE = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")

    // Sized by bitmap byte count, 16 MiB in total.
    private val cache = object : LruCache<String, Bitmap>(16 shl 20) {
        // At byteCount per entry, a 256×256 ARGB_8888 bitmap costs 262,144 bytes, so about 64 fit
        // in the 16,777,216-byte budget.
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }
    /**
     * The set is synchronized so concurrent load calls can test and add entries, and nothing here
     * ever removes one.
     */
    private val misses = java.util.Collections.synchronizedSet(HashSet<String>())

    /** Tile-view preference, cached as Compose state. */
    private val tilesSt = mutableStateOf<Boolean?>(null) // null = not read yet

    /**
     * Image is tested before video and video before audio, so the first match wins. For example, a
     * null mime with the name "clip.MP4" gives ext "mp4" and returns "video". An empty result
     * means the file is unsupported.
     */
    fun kind(mime: String?, name: String?): String {
        val ext = (name ?: "").substringAfterLast('.', "").lowercase()
        val m = (mime ?: "").lowercase()
        return when {
            m.startsWith("image") || ext in IMAGE -> "image"
            m.startsWith("video") || ext in VIDEO -> "video"
            m.startsWith("audio") || ext in AUDIO -> "audio"
            else -> ""
        }
    }

    /**
     * Reads the cache without decoding anything, so it can run during composition.
     */
    fun cached(uri: String?): Bitmap? = uri?.let { cache.get(it) }

    suspend fun load(ctx: Context, uri: String?, mime: String?, name: String?, px: Int = 256): Bitmap? {
        if (uri.isNullOrBlank()) return null
        cache.get(uri)?.let { return it }
        if (uri in misses) return null          // already tried, don't re-farm a failure
        val k = kind(mime, name)
        // An unsupported kind returns null without being recorded as a miss.
        if (k.isEmpty()) return null
        val bmp = withContext(Dispatchers.IO) {
            // Any exception thrown while decoding becomes null and is then recorded as a miss
            // below.
            runCatching { decode(ctx, Uri.parse(uri), k, px) }.getOrNull()
        }
        if (bmp != null) cache.put(uri, bmp) else misses += uri
        return bmp
    }

    private fun decode(ctx: Context, u: Uri, kind: String, px: Int): Bitmap? {
        val cr = ctx.contentResolver
        // System thumbnail first for content:// URIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && u.scheme == "content") {
            // If loadThumbnail throws, runCatching swallows the error and control falls through to
            // the per-kind decoding. The return inside the lambda leaves decode itself.
            runCatching { return cr.loadThumbnail(u, Size(px, px), null) }
        }
        return when (kind) {
            "image" -> {
                // 2-pass: bounds first, then downsample.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                open(ctx, u)?.use { BitmapFactory.decodeStream(it, null, opts) }
                var sample = 1
                // Sampling doubles while both sides would still be at least px. For example,
                // 4000×3000 at px 256 stops at sample 8, which gives 500×375.
                while (opts.outWidth / (sample * 2) >= px && opts.outHeight / (sample * 2) >= px) sample *= 2
                // The stream is reopened because the bounds pass consumed the first one.
                open(ctx, u)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                }
            }
            "video", "audio" -> {
                val r = MediaMetadataRetriever()
                try {
                    if (u.scheme == "file") r.setDataSource(u.path)
                    else r.setDataSource(ctx, u)
                    if (kind == "audio") {
                        // Audio uses the embedded cover art at full size, or null if the file has
                        // none.
                        r.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        // The time is in microseconds, so this takes the sync frame nearest to one
                        // second, scaled to fit px×px.
                        r.getScaledFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, px, px)
                    } else {
                        r.getFrameAtTime(1_000_000)
                    }
                } finally {
                    // A failure in release is ignored so it cannot replace the result or a thrown
                    // error.
                    runCatching { r.release() }
                }
            }
            else -> null
        }
    }

    private fun open(ctx: Context, u: Uri): java.io.InputStream? = when (u.scheme) {
        "file" -> java.io.FileInputStream(u.path ?: "")
        else -> ctx.contentResolver.openInputStream(u)
    }

    /**
     * Only the first call reads SharedPreferences, with a default of false. Later calls return the
     * state, so composables reading it recompose when it changes.
     */
    fun tiles(ctx: Context): Boolean {
        tilesSt.value?.let { return it }
        val v = ctx.getSharedPreferences("dl_view", Context.MODE_PRIVATE).getBoolean("tiles", false)
        tilesSt.value = v
        return v
    }

    /**
     * The state changes first so the UI reacts at once, and apply writes the preference
     * asynchronously.
     */
    fun setTiles(ctx: Context, on: Boolean) {
        tilesSt.value = on
        ctx.getSharedPreferences("dl_view", Context.MODE_PRIVATE).edit().putBoolean("tiles", on).apply()
    }
}

/** A download's thumbnail, or the fallback icon while none is available. Starts from the cached
 *  bitmap and loads one asynchronously if missing; video thumbnails get a play mark on top. */
@Composable
fun DlThumb(uri: String?, mime: String?, name: String?, fallback: ImageVector, modifier: Modifier) {
    val ctx = LocalContext.current
    // Keying on uri restarts loading when the item changes, and load runs only when the cache had
    // nothing.
    val bmp by produceState<Bitmap?>(DlThumbs.cached(uri), uri) {
        if (value == null) value = DlThumbs.load(ctx, uri, mime, name)
    }
    Box(modifier.clip(RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
        val b = bmp
        if (b != null) Image(b.asImageBitmap(), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        else Icon(fallback, null, tint = Frost.popInk)
        // The play mark shows only once a video bitmap is actually displayed.
        if (b != null && DlThumbs.kind(mime, name) == "video")
            Text("▶", color = Color.White, fontSize = 14.sp)
    }
}
