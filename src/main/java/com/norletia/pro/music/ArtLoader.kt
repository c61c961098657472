/*
 * Finds a cover bitmap for a track, trying local art through MusicLibrary before an ordered list
 * of web image URLs, and derives a light and a dark colour from a bitmap. For web art, load builds
 * the list with candidates and passes it to web. web checks an in-memory LruCache and a miss
 * timestamp before calling fetch. fetch reads the on-disk byte cache before the network and writes
 * accepted downloads back to it. The disk directory is created only by load, so a call to web
 * before any load skips the disk cache.
 */
package com.norletia.pro.music

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Resolves artwork for a [Track]:
 *  1. Local tracks → embedded/album art via [MusicLibrary].
 *  2. Web/stream tracks → an ordered candidate list: YouTube thumbnails for the
 *     video id, then [Track.artUrl]. Bitmaps are cached in memory and their bytes
 *     on disk so each cover is fetched once.
 */
object ArtLoader {

    /**
     * Sized in bitmap bytes: sixteen 512×512 ARGB_8888 covers (1 MiB each) fill the 16 MiB budget,
     * after which the least recently used are evicted.
     */
    private val cache = object : android.util.LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * Group 1 is the 11-character id, and ytId returns an empty string when nothing matches.
     */
    private val YT_ID = Regex("""(?:[?&]v=|/(?:shorts|live|embed|vi|vi_webp)/|youtu\.be/)([A-Za-z0-9_-]{11})""")
    fun ytId(url: String): String = YT_ID.find(url)?.groupValues?.get(1).orEmpty()

    fun ytThumbs(id: String): List<String> = if (id.length == 11) listOf(
        "https://i.ytimg.com/vi/$id/maxresdefault.jpg",
        "https://i.ytimg.com/vi/$id/hqdefault.jpg"
    ) else emptyList()

    /** Ordered fallback chain: the video's own thumbnails (id taken from the artUrl
     *  or else the page/stream url), then the artUrl itself if it is a web address. */
    fun candidates(artUrl: String, pageOrStreamUrl: String = ""): List<String> {
        val id = ytId(artUrl).ifBlank { ytId(pageOrStreamUrl) }
        val out = ArrayList<String>()
        // Thumbnails are added only when the art URL is blank or already points at the video host,
        // so an art URL from elsewhere keeps its place.
        if (id.isNotEmpty() && (artUrl.isBlank() || artUrl.contains("ytimg.com") || artUrl.contains("youtube"))) {
            out += ytThumbs(id)
        }
        if (artUrl.startsWith("http")) out += artUrl
        // Drops repeats, such as an art URL equal to a generated thumbnail, keeping each URL's
        // first position.
        return out.distinct()
    }

    /** Saturation-weighted dominant hue plus a matching dark tone. Falls back to a
     *  neutral blue-grey for muted art. Returns (top, bottom) ARGB or null. */
    fun tones(pixels: IntArray): Pair<Int, Int>? {
        if (pixels.isEmpty()) return null
        var sx = 0.0; var sy = 0.0; var wsum = 0.0; var satSum = 0.0
        for (px in pixels) {
            val r = ((px shr 16) and 0xFF) / 255f
            val g = ((px shr 8) and 0xFF) / 255f
            val b = (px and 0xFF) / 255f
            val (h, s, v) = hsv(r, g, b)
            satSum += s
            // Weight favours saturated pixels near 60% brightness: pure red (s=1, v=1) gets 0.6,
            // red at v=0.6 gets 1.0, and any grey gets 0.
            val w = s * (1f - abs(v - 0.6f)).coerceAtLeast(0f)
            if (w <= 0.02f) continue
            val rad = Math.toRadians(h.toDouble())
            // Hues add as weighted unit vectors, so 350° and 10° average to 0°, not 180°.
            sx += cos(rad) * w; sy += sin(rad) * w; wsum += w
        }
        val meanSat = (satSum / pixels.size).toFloat()
        // Too little coloured weight or a mean saturation under 0.08 gives the fixed blue-grey
        // pair.
        if (wsum < 0.5 || meanSat < 0.08f) return Pair(argb(hsvToRgb(215f, 0.18f, 0.55f)), argb(hsvToRgb(215f, 0.30f, 0.16f)))
        val hue = Math.toDegrees(atan2(sy, sx)).toFloat().let { if (it < 0) it + 360f else it }
        val s = meanSat.coerceIn(0.40f, 0.72f)
        return Pair(argb(hsvToRgb(hue, s, 0.90f)), argb(hsvToRgb(hue, (s + 0.12f).coerceAtMost(0.85f), 0.24f)))
    }

    fun hsv(r: Float, g: Float, b: Float): FloatArray {
        val mx = maxOf(r, g, b); val mn = minOf(r, g, b); val d = mx - mn
        var h = when {
            d == 0f -> 0f
            // Kotlin % keeps the sign, so negative hues are lifted into 0–360 below.
            mx == r -> ((g - b) / d % 6f) * 60f
            mx == g -> ((b - r) / d + 2f) * 60f
            else -> ((r - g) / d + 4f) * 60f
        }
        if (h < 0) h += 360f
        val s = if (mx == 0f) 0f else d / mx
        return floatArrayOf(h, s, mx)
    }

    fun hsvToRgb(h: Float, s: Float, v: Float): FloatArray {
        val c = v * s
        val sector = (h % 360f) / 60f
        // Each 60° sector places chroma c and intermediate x; h=90, s=1, v=1 gives sector 1.5 and
        // x=0.5, so rgb (0.5, 1, 0).
        val x = c * (1f - abs((h % 360f) / 60f % 2f - 1f))
        val m = v - c
        val (r, g, b) = when {
            sector < 1f -> Triple(c, x, 0f); sector < 2f -> Triple(x, c, 0f); sector < 3f -> Triple(0f, c, x)
            sector < 4f -> Triple(0f, x, c); sector < 5f -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
        }
        return floatArrayOf(r + m, g + m, b + m)
    }

    private fun argb(rgb: FloatArray): Int =
        (0xFF shl 24) or ((rgb[0] * 255).toInt().coerceIn(0, 255) shl 16) or
                ((rgb[1] * 255).toInt().coerceIn(0, 255) shl 8) or (rgb[2] * 255).toInt().coerceIn(0, 255)

    /** Scale to 24×24 and extract the dominant colours. Null on failure. */
    fun tones(b: Bitmap): Pair<Int, Int>? = runCatching {
        val tiny = Bitmap.createScaledBitmap(b, 24, 24, true)
        val px = IntArray(24 * 24)
        tiny.getPixels(px, 0, 24, 0, 0, 24, 24)
        // createScaledBitmap may return the input itself, which still belongs to the caller, so
        // only a distinct copy is recycled.
        if (tiny !== b) tiny.recycle()
        tones(px)
    }.getOrNull()

    /** Best bitmap for [t]: art of a local track, then 'content://' album art,
     *  then the web artwork chain, memoised. */
    fun load(ctx: Context, t: Track, maxPx: Int = 512): Bitmap? {
        if (!t.uri.startsWith("http") && !t.uri.startsWith("web:")) {
            MusicLibrary.artwork(ctx, t.uri, maxPx)?.let { return it }
        }
        if (t.albumArtUri.startsWith("content://")) {
            MusicLibrary.artwork(ctx, t.albumArtUri, maxPx)?.let { return it }
        }
        // If creating the directory fails, diskDir stays null, the disk cache is skipped, and the
        // next load tries again.
        if (diskDir == null) {
            diskDir = runCatching { File(ctx.cacheDir, "music_art").apply { mkdirs() } }.getOrNull()
        }
        return web(candidates(t.artUrl, t.uri), maxPx)
    }

    @Volatile
    private var diskDir: java.io.File? = null

    private const val DISK_MAX = 30L * 1024 * 1024
    fun diskName(url: String) =
        java.security.MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) } + ".img"

    private fun decode(bytes: ByteArray, maxPx: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        // Undecodable data (width not positive) and placeholder-sized images return null so the
        // chain moves on; for example 120×90 is rejected and 131×100 is not.
        if (o.outWidth <= 0 || isPlaceholder(o.outWidth, o.outHeight)) return null
        var s = 1
        // Doubles the sample size while the next halving keeps the longer side at least maxPx:
        // 2000×1500 with maxPx 512 stops at s=2 and decodes to 1000×750.
        while (max(o.outWidth, o.outHeight) / (s * 2) >= maxPx) s *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = s })
    }

    private fun diskGet(u: String): ByteArray? = runCatching {
        val f = java.io.File(diskDir ?: return@runCatching null, diskName(u)).takeIf { it.isFile && it.length() > 0 }
            ?: return@runCatching null
        // Touching the modified time on each read makes diskPut's oldest-first eviction
        // least-recently-used.
        f.setLastModified(System.currentTimeMillis()) // LRU touch
        f.readBytes()
    }.getOrNull()

    private fun diskPut(u: String, bytes: ByteArray) {
        runCatching {
            val dir = diskDir ?: return@runCatching
            java.io.File(dir, diskName(u)).writeBytes(bytes)
            val files = dir.listFiles() ?: return@runCatching
            var total = files.sumOf { it.length() }
            if (total <= DISK_MAX) return@runCatching
            // Deletes the oldest-modified files first until the total fits, so the file just
            // written is removed last.
            for (f in files.sortedBy { it.lastModified() }) {
                if (total <= DISK_MAX) break
                total -= f.length(); f.delete()
            }
        }
    }

    /** Download + decode an artwork candidate chain, memoised. In-memory LRU → on-disk
     *  byte cache → network. Never throws. */
    private val misses = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private const val MISS_TTL = 30L * 60 * 1000

    fun web(urls: List<String>, maxPx: Int = 512): Bitmap? {
        for (u in urls) {
            // Keys include maxPx, so one URL decoded at two sizes occupies two entries.
            cache["$u@$maxPx"]?.let { return it }
            // A URL with no recorded miss reads as 0, so it is never skipped.
            if (System.currentTimeMillis() - (misses[u] ?: 0) < MISS_TTL) continue
            val bmp = fetch(u, maxPx)
            if (bmp != null) { cache.put("$u@$maxPx", bmp); return bmp }
            // Only maxresdefault failures are recorded, and other failed URLs are fetched again on
            // every call.
            if (u.contains("maxresdefault")) misses[u] = System.currentTimeMillis()
        }
        return null
    }

    private fun fetch(u: String, maxPx: Int): Bitmap? {
        // A disk hit that fails to decode falls through to the network.
        diskGet(u)?.let { decode(it, maxPx)?.also { bmp -> return bmp } }
        return runCatching {
            val c = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 8000; instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36")
            }
            try {
                if (c.responseCode !in 200..299) return@runCatching null
                val bytes = c.inputStream.use { it.readBytes() }
                // Bytes reach the disk only after they decode to an accepted bitmap.
                decode(bytes, maxPx)?.also { diskPut(u, bytes) }
            } finally { c.disconnect() }
        }.getOrNull()
    }

    /** Images of at most 130×100 are treated as placeholders and rejected so
     *  chains fall through. */
    fun isPlaceholder(w: Int, h: Int): Boolean =
        w in 1..130 && h in 1..100
}
