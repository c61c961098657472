package com.norletia.pro.privacy

import android.content.Context
import android.text.TextUtils
import android.webkit.CookieManager
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder

/**
 * Safe mode core. A compact, sorted set of 40-bit FNV-1a host hashes (decoded from safe/adult.bin)
 * is checked with parent-domain walking, on-device. Plus curated URL keywords, upstream
 * SafeSearch/YouTube-restrict parameters, and in-app title/link filters.
 */
object SafeGuard {

    @Volatile private var hashes: LongArray? = null

    @Volatile var on: Boolean = false

    fun load(ctx: Context): Boolean {
        if (hashes != null) return true
        return try {
            // Prefer a freshly self-updated local file (filesDir/safe/adult.bin); fall back to bundled asset.
            val local = updateFile(ctx)
            val decoded = runCatching { if (local.isFile) decode(local.readBytes()) else null }.getOrNull()
                ?: ctx.applicationContext.assets.open("safe/adult.bin").use { decode(it.readBytes()) }
            hashes = decoded
            true
        } catch (t: Throwable) { false }
    }

    // ──────────────────────────────────────────────────────────── self-updating blocklist

    /** Where a downloaded blocklist lives on-device once installed (takes precedence over the bundled asset). */
    fun updateFile(ctx: Context): File = File(ctx.filesDir, "safe/adult.bin")

    /**
     * Validate a freshly-downloaded blocklist and, if it decodes to a non-empty set of host hashes that is
     * at least half the size of the current one, persist it to filesDir and swap it in. Returns true when
     * installed. Never throws.
     */
    fun installUpdate(ctx: Context, bytes: ByteArray): Boolean = try {
        val decoded = decode(bytes)                        // throws on a malformed file
        if (decoded.size >= (hashes?.size ?: 0) / 2 && decoded.isNotEmpty()) { // sanity: never regress wildly
            val dest = updateFile(ctx)
            dest.parentFile?.mkdirs()
            val tmp = File(dest.parentFile, "adult.bin.tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
            hashes = decoded
            true
        } else false
    } catch (_: Throwable) { false }

    @Throws(IOException::class)
    fun loadBytes(b: ByteArray) {
        hashes = decode(b)
    }

    fun getLoadedCount(): Int = hashes?.size ?: 0

    /** Header (16 bytes) then Rice-coded gaps into sorted 40-bit FNV hash ids. */
    @Throws(IOException::class)
    fun decode(bytes: ByteArray): LongArray {
        val din = DataInputStream(ByteArrayInputStream(bytes))
        val magic = ByteArray(4); din.readFully(magic)
        require(String(magic, Charsets.US_ASCII) == "") { "bad blocklist" }
        din.readUnsignedByte()
        val k = din.readUnsignedByte()
        din.readUnsignedShort()
        val n = din.readInt()
        sourceCount = din.readInt()

        val out = LongArray(n); var id = 0L
        var bitPos = 8 * 16L; val totalBits = bytes.size * 8L
        fun bit(): Int {
            val b = bytes[(bitPos ushr 3).toInt()].toInt().ushr(7 - (bitPos and 7).toInt()) and 1
            bitPos++; return b
        }
        for (i in 0 until n) {
            var high = 0L
            while (bitPos < totalBits && bit() == 1) high++
            var low = 0L
            repeat(k) { low = (low shl 1) or bit().toLong() }
            id += (high shl k) or low
            out[i] = id
        }
        return out
    }

    @Volatile var sourceCount: Int = 0
        private set

    private const val MASK40 = 0xFF_FFFF_FFFFL
    fun fnv40(s: String): Long {
        var h = -0x340d631b7bdddcdbL
        for (b in s.toByteArray(Charsets.UTF_8)) { h = h xor (b.toLong() and 0xff); h *= 0x100000001b3L }
        return h and MASK40
    }

    fun host(url: String?): String = try { (URI(url.orEmpty().trim()).host ?: "").lowercase().trimEnd(*charArrayOf()).removePrefix("") } catch (_: Throwable) { "" }

    fun isAdultHost(h0: String): Boolean {
        val hs = hashes ?: return false
        var h = h0.lowercase().trimEnd(*charArrayOf()).removePrefix("")
        while (h.contains('.')) {
            if (java.util.Arrays.binarySearch(hs, fnv40(h)) >= 0) return true
            h = h.substringAfter('.')
        }
        return false
    }

    private val URL_WORDS = Regex("(^|[^a-z])(porn|porno|pornhub|xxx|xvideos?|xnxx|xhamster|redtube|youporn|hentai|nsfw|camgirls?|sexcam|livesex|nudes?|onlyfans|brazzers|bdsm|milf|escorts?)([^a-z]|$)")
    fun urlHasAdultWords(url: String): Boolean = URL_WORDS.containsMatchIn(url.lowercase().substringBefore('#').take(2000))

    /** Does a page/video title/description look adult? */
    private val TITLE_WORDS = Regex("\\b(porn|porno|pornhub|xxx|xvideos?|xnxx|xhamster|hentai|nsfw|nudes?|naked (girls?|women|teens?)|sex (videos?|tape|chat|cam)|sexy videos?|cam ?girls?|onlyfans leaks?|milf|bdsm|erotic (videos?|stories)|adult (videos?|movies?|content)|18\\+ (videos?|movies?)|escort service)\\b", RegexOption.IGNORE_CASE)
    fun titleIsAdult(title: String?): Boolean = !title.isNullOrBlank() && TITLE_WORDS.containsMatchIn(title.take(400))

    /** One decision for one http(s) URL; anything else is never blocked. The "keep search engines usable"
     *  exemption applies ONLY to the keyword fallback — never to the curated host list or SafeMode's check. */
    fun blocks(url: String?): Boolean {
        val u = url.orEmpty()
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false
        val h = host(u)
        if (isAdultHost(h)) return true                                 // 1) curated host list — always blocks
        if (SafeMode.shouldBlock(u)) return true                        // 2) SafeMode's own check
        if (isSearchEngine(h)) return false                             // 3) keyword fallback exempts search engines
        return urlHasAdultWords(u)
    }

    private fun isSearchEngine(h: String) = Regex("(^|\\.)(google\\.[a-z.]+|bing\\.com|duckduckgo\\.com|search\\.yahoo\\.com|search\\.brave\\.com|yandex\\.[a-z.]+|ecosia\\.org|startpage\\.com)$").containsMatchIn(h)

    // ───────────────────────────────────────────── SafeSearch / restricted-mode URL rewriting

    private fun setParam(url: String, k: String, v: String): String {
        val hash = url.indexOf('#')
        val base = if (hash >= 0) url.substring(0, hash) else url
        val frag = if (hash >= 0) url.substring(hash) else ""
        val q = base.indexOf('?')
        if (q < 0) return "$base?$k=$v$frag"
        val query = base.substring(q + 1)
        val all = query.split(*charArrayOf())
        // Already set to exactly this value with no conflicting duplicates: leave the URL untouched.
        if (all.any { it == "$k=$v" } && all.none { it.substringBefore('=') == k && it != "$k=$v" }) return url
        val parts = all.filter { it.isNotEmpty() && it.substringBefore('=') != k }
        val base0 = base.substring(0, q)
        return "$base0?${(parts + "$k=$v").joinToString("&")}$frag"
    }

    /** Upgrade a search-engine URL to its strict/safe variant. */
    fun safeSearch(url: String): String {
        val h = host(url); val path = try { URI(url).rawPath ?: "" } catch (_: Throwable) { "" }
        return when {
            h.matches(Regex("^(.+\\.)?google\\.[a-z.]+$")) && (path.startsWith("/search") || path == "/images" || path.startsWith("")) ->
                setParam(url, "safe", "active")
            (h == "" || h.endsWith("")) && (path.startsWith("/search") || path.startsWith("/images") || path.startsWith("/videos")) ->
                setParam(url, "adlt", "strict")
            (h == "duckduckgo.com" || h.endsWith(".duckduckgo.com")) && url.contains("") ->
                setParam(url, "", "1")
            h.endsWith("") -> setParam(url, "", "")
            h == "search.brave.com" -> setParam(url, "safesearch", "strict")
            h.matches(Regex("^(.+\\.)?yandex\\.[a-z.]+$")) && path.startsWith("/search") -> setParam(url, "family", "yes")
            else -> url
        }
    }

    // ───────────────────────────────────────────────────────────── YouTube Restricted mode

    // PREF cookie on .youtube.com that turns Restricted mode on.
    const val YT_RESTRICT_COOKIE = "PREF=f2=8000000; Domain=.youtube.com; Path=/; Secure"

    // PREF cookie on .youtube.com that turns Restricted mode back off.
    const val YT_NORMAL_COOKIE = "PREF=f2=0; Domain=.youtube.com; Path=/; Secure"

    fun applyYouTubeRestrict(on: Boolean) {
        try {
            val cm = CookieManager.getInstance()
            listOf("https://www.youtube.com", "https://m.youtube.com", "https://music.youtube.com").forEach { u ->
                cm.setCookie(u, if (on) YT_RESTRICT_COOKIE else YT_NORMAL_COOKIE)
            }
            cm.flush()
        } catch (_: Throwable) { /* ignore */ }
    }

    /** The styled safe-block page shown instead of a blocked site. */
    fun blockedHtml(url: String?): String {
        val site = TextUtils.htmlEncode(host(url).ifBlank { "this page" })
        return """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1"><title>Blocked by Safe mode</title>
<style>body{margin:0;font-family:sans-serif;background:linear-gradient(#f4f7fb,#e6ecf5);color:#0a1f3d;display:flex;min-height:100vh;align-items:center;justify-content:center}
.c{max-width:420px;margin:24px;padding:28px 24px;border-radius:24px;background:rgba(255,255,255,.86);border:1px solid rgba(255,255,255,.95);box-shadow:0 10px 30px rgba(10,31,61,.12);text-align:center}
.i{font-size:44px}h1{font-size:21px;margin:10px 0 6px}p{color:#4a5568;font-size:14px;line-height:1.5}b{color:#0a1f3d}</style></head>
<body><div class="c"><div class="i">🛡️</div><h1>Blocked by Safe mode</h1><p><b>$site</b> isn't available while Safe mode is on.</p>
<p>Safe mode keeps adult and explicit content out of this browser. To turn it off, open Menu › Safe mode and enter the PIN.</p></div></body></html>"""
    }

    /** The filter every in-app results list runs through when the mode is ON. */
    fun <T> filterEntries(on: Boolean, list: List<T>, text: (T) -> String, url: (T) -> String): List<T> =
        if (!on) list else list.filterNot { entryIsAdult(text(it), url(it)) }

    fun entryIsAdult(text: String?, url: String?): Boolean =
        titleIsAdult(text) || (!url.isNullOrBlank() && url.startsWith("http") && blocks(url))

    // ─────────────────────────────────────────────── intent:// / app-handoff pre-check

    /**
     * True when an intent:// link resolves to a blocked target. Checks (1) the embedded
     * browser_fallback_url, (2) the android-app package id, (3) the intent:// host, and finally
     * the keyword list over the link itself.
     */
    fun intentIsAdult(uri: String?): Boolean {
        val u = uri.orEmpty()
        if (u.isBlank()) return false
        // 1) browser_fallback_url=<enc> — the page opened when no app handles the intent
        Regex("browser_fallback_url=([^;]+)").find(u)?.groupValues?.getOrNull(1)?.let {
            runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull()?.let { fb -> if (blocks(fb)) return true }
        }
        // 2) package=com.x.y; or "&id=" — check the package id vs host list + words
        Regex("(?:package=|[?&]id=)([A-Za-z0-9_.]+)").find(u)?.groupValues?.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { pkg ->
            if (isAdultHost(pkg.split(*charArrayOf()).reversed().joinToString("."))) return true
            if (URL_WORDS.containsMatchIn(pkg.lowercase())) return true
        }
        // 3) intent://HOST form
        Regex("^intent://([^/#;?]+)").find(u)?.groupValues?.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { auth ->
            if (isAdultHost(auth.lowercase().removePrefix(""))) return true
        }
        return URL_WORDS.containsMatchIn(u.lowercase().substringBefore("#intent").take(1000))
    }
}
