package com.norletia.pro.ott

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletia.pro.diagnostics.BitmapCap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves and caches real favicons for OTT platforms.
 *
 * Parses the home page's `<link rel=…icon>` tags (largest first) and its
 * web-app manifest icons, falls back to `/apple-touch-icon.png` and
 * `/favicon.ico`, scales the result to a 96px bitmap, stores it as a PNG
 * under `filesDir/ott_icons/` and publishes it in [icons]. Only HTTPS
 * homes are fetched.
 */
object OttIcons {
    /**
     * 14 days, which is 1,209,600,000 ms.
     */
    const val MAX_AGE_MS = 14L * 24 * 3600 * 1000

    /** platform id → resolved hub favicon once available (Compose-observed) */
    val icons: SnapshotStateMap<String, Bitmap> = mutableStateMapOf()
    private val inFlight: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Resolve-or-refresh: stale/missing → fetch the home page head +
     * icon, persist, publish. HTTPS homes only.
     */
    fun ensure(ctx: Context, p: OttHub.Platform, scope: CoroutineScope) = ensureUrl(ctx, p.id, p.url, scope)

    /**
     * Same resolve for an arbitrary id/home pair: a cached file is loaded
     * into [icons] first, and a new fetch runs only when the file is
     * missing or older than [MAX_AGE_MS].
     */
    fun ensureUrl(ctx: Context, id: String, home: String, scope: CoroutineScope) {
        if (!home.startsWith("https://")) return
        val app = ctx.applicationContext
        val f = iconFile(app, id)
        // A stale file is still shown here, so an icon stays visible while the refresh below runs.
        if (id !in icons && f.isFile) {
            try {
                BitmapCap.decodeFile(f.path, 256)?.let { icons[id] = it }
            } catch (_: Throwable) { }
        }
        // Writing the PNG resets lastModified, so a successful fetch restarts the 14-day window.
        if (f.isFile && System.currentTimeMillis() - f.lastModified() < MAX_AGE_MS) return
        // add returns false while a fetch for this id is running, so each id has at most one fetch
        // at a time.
        if (!inFlight.add(id)) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                fetch(home)?.let { bmp ->
                    FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    withContext(Dispatchers.Main) { icons[id] = bmp }
                }
            }
            // Runs after runCatching, so a failed fetch still clears the mark and a later ensure
            // call can retry.
            inFlight.remove(id)
        }
    }

    /**
     * Extracts the web-app manifest URL (`<link rel=manifest href=…>`)
     * from the page head, resolved against [base].
     */
    fun manifestUrl(base: String, html: String?): String? {
        // Only the first link whose rel value begins with "manifest" is used.
        val link = Regex("<link\\b[^>]*rel\\s*=\\s*[\"']?manifest[^>]*>",
            RegexOption.IGNORE_CASE).find(html ?: return null)?.value ?: return null
        val href = Regex("\\bhref\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
            .find(link)?.groupValues?.get(2) ?: return null
        // The href is raw HTML, so &amp; is unescaped before it is resolved against base.
        return runCatching { URL(URL(base), href.replace("&amp;", "&")).toString() }.getOrNull()
    }

    /** Ordered, best-first icon candidates parsed from the page head. */
    fun candidates(base: String, html: String?): List<String> {
        val out = ArrayList<String>()
        // Caps the text scanned by the regexes at 400,000 characters.
        html?.take(400_000)?.let { h ->
            // size from `sizes="192x192"`; apple-touch assumed 180, others 32;
            // SVG icons are dropped (not decodable as bitmaps).
            val links = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE)
                .findAll(h).map { it.value }.toList()
            fun attr(tag: String, name: String): String? =
                Regex("\\b$name\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
                    .find(tag)?.groupValues?.get(2)
            links.mapNotNull { tag ->
                val rel = attr(tag, "rel")?.lowercase() ?: return@mapNotNull null
                if (!rel.contains("icon")) return@mapNotNull null
                val href = attr(tag, "href") ?: return@mapNotNull null
                if (href.startsWith("data:")) return@mapNotNull null
                // Only the first size counts: "16x16 32x32" gives 16, and "any" falls back to the
                // default.
                val size = attr(tag, "sizes")?.substringBefore('x')?.toIntOrNull()
                    ?: if (rel.contains("apple")) 180 else 32
                // SVG scores -1 and is dropped by the filter below, together with any size of 0.
                val score = if (href.lowercase().substringBefore('?').endsWith(".svg")) -1 else size
                href to score
            }.filter { it.second > 0 }.sortedByDescending { it.second }
                .mapNotNullTo(out) { (href, _) ->
                    runCatching { URL(URL(base), href.replace("&amp;", "&")).toString() }.getOrNull()
                }
        }
        // The origin keeps only protocol and host, so any port is dropped.
        val origin = runCatching { URL(base).let { "${it.protocol}://${it.host}" } }.getOrNull()
            ?: return out
        out.add("$origin/apple-touch-icon.png")
        out.add("$origin/favicon.ico")
        // distinct keeps the first occurrence, so a page link equal to a fallback keeps its
        // earlier place.
        return out.distinct()
    }

    /**
     * Web-app manifest icons, ranked by the largest declared size DESC
     * ('512x512' → 512; unparseable or missing → 0).
     */
    fun manifestIcons(manifestUrl: String, json: String?): List<String> = try {
        // A null body parses as "" and throws; the catch turns that into an empty list.
        val arr = JSONObject(json ?: "").optJSONArray("icons") ?: JSONArray()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val src = o.optString("src").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // svg is not decodable as a bitmap (see candidates()) —
            // skip by mime OR extension regardless of declared size.
            if ("svg" in o.optString("type").lowercase() ||
                src.lowercase().substringBefore('?').endsWith(".svg")) return@mapNotNull null
            // The largest listed size wins: "48x48 512x512" gives 512, and "any" gives 0.
            val size = o.optString("sizes").split(' ')
                .mapNotNull { it.substringBefore('x').toIntOrNull() }.maxOrNull() ?: 0
            size to (runCatching {
                URL(URL(manifestUrl), src).toString() }.getOrNull() ?: return@mapNotNull null)
        }.sortedByDescending { it.first }.map { it.second }
    } catch (_: Throwable) { emptyList() }

    /** 96px bitmap decoded from image bytes, or null if unusable. */
    fun decode(bytes: ByteArray): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Halve while both sides stay at least 192 after halving: 1024x1024 gives sample 4 and
        // decodes at 256x256, the last step before dropping under 192.
        while (bounds.outWidth / (sample * 2) >= 192 && bounds.outHeight / (sample * 2) >= 192) sample *= 2
        val small = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        if (small.width < 16 || small.height < 16) return null
        Bitmap.createScaledBitmap(small, 96, 96, true)
    }.getOrNull()

    /** Body fetch seam: null on any error, non-2xx status or a body over the size limit. */
    @Volatile
    internal var getter: (String, Int) -> ByteArray? = { u, max -> get(u, max) }

    internal fun fetchIcon(home: String): Bitmap? = fetch(home)

    private fun get(url: String, max: Int): ByteArray? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0 Mobile Safari/537.36")
            if (conn.responseCode !in 200..299) null else conn.inputStream.use { stream ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                var n: Int; var total = 0
                while (stream.read(buf).also { n = it } >= 0) {
                    total += n
                    // An oversized body gives null rather than a truncated image; the stream is
                    // closed and the connection is disconnected in finally.
                    if (total > max) return@use null
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } finally { conn.disconnect() }
    } catch (_: Throwable) { null }

    // Candidate order: page icon links, then up to 3 manifest icons, then the
    // origin's apple-touch-icon/favicon fallbacks (at most 8 tried). The first
    // image of at least 64px wins; otherwise the first smaller decodable one.
    private fun fetch(home: String): Bitmap? {
        val html = getter(home, 1_500_000)?.let { String(it) }
        val faviconCandidates = candidates(home, html)
        // An http manifest is ignored; with none, manifestIcons gets "" and null and returns an
        // empty list.
        val manifest = manifestUrl(home, html)?.takeIf { it.startsWith("https://") }
        val man = manifestIcons(manifest ?: "", manifest?.let { getter(it, 300_000)?.let(::String) })
        // The last two entries are taken as the origin fallbacks from candidates(), so manifest
        // icons rank after page links but before them; at most 8 URLs are tried.
        val candidates = ((faviconCandidates.dropLast(2) + man.take(3) + faviconCandidates.takeLast(2))
            .distinct()).take(8)
        var fallback: Bitmap? = null
        for (u in candidates) {
            // http icon links taken from the page are skipped here.
            if (!u.startsWith("https://")) continue
            val bytes = getter(u, 600_000) ?: continue
            val bmp = BitmapCap.decode(bytes, 512) ?: continue
            if (bmp.width >= 64 && bmp.height >= 64)
                return Bitmap.createScaledBitmap(bmp, 96, 96, true)
            // Only the first small image is kept, and decode() still rejects anything under 16px.
            if (fallback == null) fallback = decode(bytes)
        }
        return fallback
    }

    private fun iconFile(ctx: Context, id: String) =
        File(File(ctx.filesDir, "ott_icons").apply { mkdirs() }, "$id.png")
}
