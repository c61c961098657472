package com.norletia.pro.media

import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONArray
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Watches the WebView for media URLs: response sniffing, download listener,
 * JS/media-element scrape. Listener updates are coalesced and posted to the main thread.
 */
class MediaDetector {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val found = ConcurrentHashMap<String, DetectedMedia>()
    private val probes = AtomicInteger(0)
    private val notifyPending = AtomicBoolean(false)

    @Volatile
    var listener: ((List<DetectedMedia>) -> Unit)? = null

    @Volatile
    var pageUrl: String? = null

    private fun notifyChange() {
        // Coalesce rapid detections into one emit after 500 ms.
        if (!notifyPending.compareAndSet(false, true)) return
        try {
            mainHandler.postDelayed(notifyRunnable, 500)
        } catch (_: Throwable) {
            // If posting fails, the flag is reset so a later change can try again; otherwise
            // notifications would stop for good.
            notifyPending.set(false)
        }
    }

    /**
     * Delivers the current snapshot to the listener on the main thread.
     */
    private val notifyRunnable = Runnable {
        // The flag is cleared before taking the snapshot, so a detection that arrives meanwhile
        // schedules a fresh post instead of being lost.
        notifyPending.set(false)
        val list = try {
            snapshot()
        } catch (_: Throwable) {
            emptyList()
        }
        listener?.invoke(list)
    }

    fun clear() {
        probes.set(0)
        found.clear()
        notifyChange()
    }

    /**
     * DOM-sourced entries are kept even without an http URL. Highest score comes first, ties are
     * ordered by title.
     */
    fun snapshot(): List<DetectedMedia> = found.values
        .filter { !it.protectedDrm && (it.url.startsWith("http") || it.source.startsWith("dom")) && !looksLikeAd(it.url, it.suggestedName) }
        .sortedWith(compareByDescending<DetectedMedia> { scoreMain(it) }.thenBy { it.displayTitle.lowercase(Locale.US) })

    /** Video entries, preferring ones found on the page; at most [limit]. */
    fun mainVideos(limit: Int = 3): List<DetectedMedia> {
        val videos = snapshot().filter {
            it.format.lowercase(Locale.US) in setOf("mp4", "webm", "mkv", "m3u8", "hls", "mov", "m4v", "unknown") ||
                it.mimeHint.lowercase(Locale.US).startsWith("video")
        }
        val fromPage = videos.filter {
            it.source.startsWith("dom") || it.source == "js" || it.source == "dom-bridge" || it.source == "dom-blob"
        }
        // Falls back to all video entries when none came from the page.
        return fromPage.ifEmpty { videos }.take(limit)
    }

    fun considerUrl(url: String?, mime: String? = null, source: String = "network", titleHint: String = "") {
        if (url.isNullOrBlank()) return
        val u = url.trim()
        if (u.startsWith("blob:", true) || u.startsWith("data:", true)) return
        if (u.startsWith("javascript:", true)) return
        if (!u.startsWith("http://", true) && !u.startsWith("https://", true)) return
        if ((mime ?: "").lowercase(Locale.US).startsWith("image/")) return
        if (u.contains(IMAGE_EXT)) return
        // A DRM keyword counts only when the URL names no mp4, webm or m3u8 file.
        if (looksDrm(u)) {
            if (isLikelyMedia(u, mime) || u.lowercase(Locale.US).contains("license") || u.lowercase(Locale.US).contains("/drm")) {
                // Scripts and stylesheets whose names mention DRM terms are not recorded as
                // protected media.
                if (!u.lowercase(Locale.US).substringBefore('?').let { it.endsWith(".js") || it.endsWith(".css") }) {
                    val stub = stripFragment(u)
                    // The cap applies only to new keys. DRM stubs are keyed by the URL minus its
                    // fragment, not by mediaKey.
                    if (!found.containsKey(stub) && found.size < MAX_ENTRIES) {
                        found[stub] = DetectedMedia(stub, "Protected — cannot download", source = source, format = "drm", suggestedName = "protected", protectedDrm = true)
                        notifyChange()
                    }
                    return
                }
            }
        }
        // Skip network noise (JS/CSS/fonts/segments) unless clearly media.
        if (!source.startsWith("dom") && !isLikelyMedia(u, mime)) return
        if (looksLikeAd(u, titleHint)) return
        // Segment URLs are dropped only for network sources. DOM and js sources keep them because
        // they name what the page actually plays.
        if (!source.startsWith("dom") && source != "js" && isSegment(u)) return

        val key = mediaKey(u)
        // Once MAX_ENTRIES keys exist, new URLs are ignored, but existing entries can still be
        // renamed.
        if (found.size >= MAX_ENTRIES && !found.containsKey(key)) return
        val existing = found[key]
        val fmt = detectFormat(u, mime)
        val qual = detectQuality(u)
        val cleanTitle = titleHint.trim()
        val name = if (cleanTitle.isBlank()) guessFileName(u, fmt) else cleanTitle
        // A duplicate only improves the name, and only when the stored one is blank or generic.
        // Format, quality and URL keep their first values.
        if (existing != null) {
            if (titleHint.isNotBlank() && (existing.suggestedName.isBlank()
                    || existing.suggestedName.startsWith("downloadfile"))
            ) {
                found.computeIfPresent(key) { _, c -> c.copy(suggestedName = titleHint.trim()) }
                notifyChange()
            }
            return
        }

        // For example an mp4 at 720p gives "MP4 · 720p". With unknown format and quality the label
        // is "Media".
        val label = listOf(fmt.uppercase(Locale.US), qual).filter { it.isNotBlank() && it != "UNKNOWN" && it != "unknown" }
            .joinToString(" · ").ifBlank { "Media" }
        found[key] = DetectedMedia(
            url = downloadUrl(u),
            label = label,
            mimeHint = mime ?: "",
            source = source,
            format = fmt,
            quality = qual,
            suggestedName = name,
        )
        notifyChange()
        // Only new entries of unknown format are probed; duplicates return before reaching here.
        if (fmt == "unknown") probeLater(key)
    }

    /** Probes an entry of unknown format in the background; at most 16 probes until [clear]. */
    private fun probeLater(key: String) {
        // The counter rises on every attempt, including ones the pool discards once its 64-slot
        // queue is full. So at most 16 probes are attempted between calls to clear().
        if (probes.incrementAndGet() > 16) return
        PROBE_POOL.execute {
            // The entry may have been removed by clear() or a probe result since this task was
            // queued.
            val cur = found[key] ?: return@execute
            val r = MediaProbe.probe(cur.url, pageUrl) ?: return@execute
            updateFormat(key, r)
        }
    }

    fun updateFormat(key: String, r: com.norletia.pro.media.MediaProbe.Result) {
        val cur = found[key] ?: return
        // HTML or OTHER means the URL is not media, so the entry is dropped. UNKNOWN leaves the
        // entry untouched.
        when (r.kind) {
            com.norletia.pro.media.MediaProbe.Kind.HTML,
            com.norletia.pro.media.MediaProbe.Kind.OTHER -> {
                found.remove(key)
                notifyChange()
            }
            com.norletia.pro.media.MediaProbe.Kind.UNKNOWN -> Unit
            else -> {
                val fmt = r.format
                val q = cur.quality
                val label = listOf(fmt.uppercase(Locale.US), q)
                    .filter { it.isNotBlank() && it != "UNKNOWN" && it != "unknown" }
                    .joinToString(" · ").ifBlank { "Media" }
                found.computeIfPresent(key) { _, c -> c.copy(
                    label = label,
                    mimeHint = r.mime,
                    format = fmt,
                    sizeBytes = if (r.total > 0) r.total else c.sizeBytes,
                ) }
                notifyChange()
            }
        }
    }

    fun onLoadResource(url: String?) = considerUrl(url, null, "onLoadResource")

    fun onIntercept(request: WebResourceRequest?) {
        val u = request?.url?.toString()
        // The Accept header serves as the mime hint.
        val accept = request?.requestHeaders?.entries
            ?.firstOrNull { it.key.equals("Accept", true) }?.value
        considerUrl(u, accept, "intercept")
    }

    fun onDownloadHint(url: String?, mime: String?, contentDisposition: String?) {
        // filename="a.mp4" yields a.mp4, and filename*=UTF-8''a.mp4 yields a.mp4. The value is not
        // percent-decoded.
        val cd = contentDisposition
            ?.let { Regex("""filename\*?=(?:UTF-8''|")?([^";]+)""", RegexOption.IGNORE_CASE).find(it)?.groupValues?.getOrNull(1)?.trim() }
            .orEmpty()
        considerUrl(url, mime, "downloadListener", cd)
    }

    fun injectScrape(webView: WebView) {
        try {
            webView.evaluateJavascript(SCRAPE_JS) { result ->
                if (result.isNullOrBlank() || result == "null") return@evaluateJavascript
                try {
                    val raw = result.trim().removeSurrounding("\"").replace("\\\"", "\"").replace("\\\\", "\\")
                    val arr = JSONArray(raw)
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        considerUrl(o.optString("url"), o.optString("type"), "js", o.optString("title"))
                    }
                } catch (_: Exception) {
                    // If the payload does not parse, this fallback pulls http(s) URLs straight
                    // from the raw text. Each match ends at a backslash, quote, whitespace or ']'.
                    Regex("""https?:[^\\"'\s\]]+""").findAll(result).forEach {
                        considerUrl(it.value, source = "js-regex")
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /** 1-based numbering with de-duplicated file names. */
    fun numberedList(): List<Pair<Int, DetectedMedia>> {
        val list = snapshot()
        val byName = linkedMapOf<String, Int>()
        return list.mapIndexed { i, m ->
            val idx = i + 1
            var base = m.displayTitle.substringBeforeLast('.')
                .ifBlank { "downloadfile" }
            // Titles longer than 40 characters collapse to the generic base so they are numbered
            // rather than used.
            if (base.equals("downloadfile", true) || base.length > 40) base = "downloadfile"
            val lower = base.lowercase(Locale.US)
            // Counts per lowercase base, so the second "MP4 · 720p" becomes "MP4 · 720p (2)".
            val dup = (byName[lower] ?: 0) + 1
            byName[base.lowercase(Locale.US)] = dup
            val named = when {
                dup == 1 -> {
                    var n = base
                    if (m.format != "unknown") n = "$n.${m.format}"
                    m.copy(suggestedName = n)
                }
                else -> {
                    val n = if (m.format != "unknown") "$base ($dup).${m.format}" else "$base ($dup)"
                    m.copy(suggestedName = n)
                }
            }
            val sn = m.guessName().lowercase(Locale.US)
            // Generic or overlong guessed names get a numbered "downloadfile". Either branch
            // yields a name without an extension.
            val fullFile = if (sn == "video" || sn.startsWith("video_") || sn.length > 48) {
                if (dup == 1) "downloadfile" else "downloadfile ($dup)"
            } else {
                var x = named.suggestedName.substringBeforeLast('.').ifBlank { "downloadfile" }
                if (dup > 1 && !x.contains("(")) x = "$x ($dup)"
                if (dup == 1 && list.count { mm -> mm.guessName().substringBeforeLast('.') == m.guessName().substringBeforeLast('.') } == 1) {
                    x = named.suggestedName.substringBeforeLast('.').ifBlank { "downloadfile" }
                }
                x
            }
            idx to m.copy(suggestedName = fullFile)
        }
    }

    companion object {
        private const val MAX_ENTRIES = 60

        /** Small shared bounded pool for media probes — avoids unbounded threads. */
        private val PROBE_POOL: ExecutorService = ThreadPoolExecutor(
            2, 2, 20, TimeUnit.SECONDS,
            LinkedBlockingQueue(64),
            ThreadFactory { r -> Thread(r, "norletia-probe").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } },
            ThreadPoolExecutor.DiscardPolicy(),
        ).apply { allowCoreThreadTimeOut(true) }

        private val EXT = listOf(
            ".mp4", ".webm", ".mkv", ".mov", ".m4v", ".ogv", ".3gp", ".ts",
            ".mp3", ".m4a", ".aac", ".ogg", ".wav", ".flac", ".m3u8", ".mpd",
        )
        /**
         * The extension must end the URL or be followed by ?, & or #. "a.png?x=1" matches,
         * "a.pngx" does not.
         */
        private val IMAGE_EXT = Regex("""\.(jpg|jpeg|png|webp|gif|heic|heif|avif)([?&#]|${'$'})""", RegexOption.IGNORE_CASE)
        /**
         * A separator must precede the height: "clip_720p.mp4" gives 720p, "x720p" does not.
         */
        private val QUALITY_RE = Regex("""[_/\-](2160|1440|1080|720|480|360|240)p""", RegexOption.IGNORE_CASE)
        private val MEDIA_EXT_RE = Regex("""\.(mp4|webm|mkv|mov|m4v|m3u8|mpd|mp3|m4a|aac|ts|m4s|cmfv|cmfa)([?&#/]|${'$'})""", RegexOption.IGNORE_CASE)
        private val SEGMENT_RE = Regex("""(\.(ts|m4s|cmfv|cmfa)(\?|${'$'}))|(/(seg|segment|chunk|frag|fragment)[-_]?\d+[^/]*${'$'})""", RegexOption.IGNORE_CASE)

        fun isSegment(url: String): Boolean {
            val lu = url.lowercase(Locale.US)
            // Playlists are never treated as segments, even if their path matches a segment
            // pattern.
            if (lu.contains(".m3u8") || lu.contains(".mpd")) return false
            if (SEGMENT_RE.containsMatchIn(lu)) return true
            return false
        }

        fun mediaKey(url: String): String {
            val noHash = stripFragment(url)
            if ('?' !in noHash) return noHash
            // Volatile params are dropped so the same file requested with different ranges or
            // cache-busters shares one key. For example "h/v.mp4?range=0-9&id=7" becomes
            // "h/v.mp4?&id=7" and then "h/v.mp4?id=7". "h/v.mp4?cb=1" becomes "h/v.mp4".
            return VOLATILE_PARAMS.replace(noHash) { if (it.groupValues[1] == "?") "?" else "" }
                .replace("?&", "?").removeSuffix("?")
        }

        fun isMediaFileUrl(url: String): Boolean = url.substringBefore('#').contains(MEDIA_EXT_RE)

        /** Strips byte-range params so the URL points at the whole file. */
        fun downloadUrl(url: String): String {
            val noFrag = stripFragment(url)
            if ('?' !in noFrag || !RANGE_PARAMS.containsMatchIn(noFrag)) return noFrag
            // Only byte-range params are removed here; cache params like cpn or cb stay in the URL
            // that gets downloaded. For example "v.mp4?id=1&rn=3" becomes "v.mp4?id=1".
            return RANGE_PARAMS.replace(noFrag) { if (it.groupValues[1] == "?") "?" else "" }
                .replace("?&", "?").removeSuffix("?")
        }
        private val VOLATILE_PARAMS = Regex("""([?&])(range|rn|rbuf|sq|cpn|_|cb|rand|bytestart|byteend)=[^&#]*""")
        private val RANGE_PARAMS = Regex("""([?&])(range|rn|rbuf|bytestart|byteend)=[^&#]*""")
        private val HINTS = listOf(
            "/video/", "/videos/", "/media/", "videoplayback", "/hls/", "/dash/",
            "mime=video", "format=mp4", "type=video", "itag=", "googlevideo",
            "video_mp4", "playlist.m3u8", "/play/", "chunk_", "segment",
            "phncdn", "videodelivery", "cloudfront", "akamai", "fastly",
            "cdninstagram", "twimg.com/ext_tw_video", "vimeocdn", "player.vimeo",
        )

        fun isLikelyMedia(url: String, mime: String?): Boolean {
            val u = url.lowercase(Locale.US)
            val m = mime?.lowercase(Locale.US).orEmpty()
            if (m.startsWith("image/") || u.contains(IMAGE_EXT)) return false
            if (m.startsWith("video/") || m.startsWith("audio/") || m.contains("mpegurl") ||
                m.contains("dash+xml") || m.contains("application/vnd.apple.mpegurl")) return true
            val path = u.substringBefore('#').substringBefore('?')
            if (EXT.any { path.endsWith(it) }) return true
            if (MEDIA_EXT_RE.containsMatchIn(u)) return true
            if (HINTS.any { u.contains(it) }) {
                // Hint matches are rejected for scripts, stylesheets, HTML pages and images.
                if (!path.endsWith(".js") && !path.endsWith(".css") && !u.substringAfterLast('/').contains(".html") &&
                    !u.contains(IMAGE_EXT)) return true
            }
            return m.contains("video/") || m.contains("audio/")
        }

        fun looksDrm(url: String): Boolean {
            val l = url.lowercase(Locale.US)
            return listOf("widevine", "playready", "fairplay", "clearkey").any { l.contains(it) } &&
                !l.contains(".mp4") && !l.contains(".webm") && !l.contains(".m3u8")
        }

        fun detectFormat(url: String, mime: String?): String {
            val l = url.lowercase(Locale.US)
            val m = mime?.lowercase(Locale.US).orEmpty()
            return when {
                ".m3u8" in l || "mpegurl" in m -> "m3u8"
                ".mpd" in l || "dash" in m -> "mpd"
                ".webm" in l || "webm" in m -> "webm"
                ".mkv" in l -> "mkv"
                ".mov" in l -> "mov"
                ".mp3" in l -> "mp3"
                ".m4a" in l -> "m4a"
                ".mp4" in l || "mp4" in m || m.startsWith("video/") -> "mp4"
                else -> "unknown"
            }
        }

        fun detectQuality(url: String): String {
            QUALITY_RE.find(url)?.groupValues?.getOrNull(1)?.let { return "${it}p" }
            return "unknown"
        }

        fun guessFileName(url: String, format: String): String = try {
            var n = (URI(url).path ?: "downloadfile").substringAfterLast('/').substringBefore('?')
            // Blank, over-80-character or bare "video" names are replaced. For example "/v/clip"
            // with format mp4 gives "clip.mp4".
            if (n.isBlank() || n.length > 80 || n.equals("video", true)) n = "downloadfile"
            if ('.' !in n && format != "unknown") n = "$n.$format"
            n
        } catch (_: Exception) {
            "downloadfile.${if (format == "unknown") "mp4" else format}"
        }

        fun stripFragment(url: String) = url.substringBefore('#')

        fun looksLikeAd(url: String, title: String = ""): Boolean {
            val s = (url + " " + title).lowercase(Locale.US)
            return listOf(
                "doubleclick", "googlesyndication", "googletag", "adservice",
                "/ads/", "/ad/", "advert", "advertise", "adsystem", "adnxs",
                "adsrvr", "moatads", "scorecardresearch", "taboola", "outbrain",
                "sponsored", "promo_video", "preroll", "midroll", "postroll",
                "vast.", "/vast/", "ima3", "pagead", "ad_video", "advideo",
                "ads.", "advertisement", "teads.", "criteo", "pubmatic",
            ).any { s.contains(it) }
        }

        fun scoreMain(m: DetectedMedia): Int {
            val u = m.url.lowercase(Locale.US)
            var s = when (m.format.lowercase(Locale.US)) {
                "mp4" -> 50; "mkv" -> 50; "webm" -> 50; "m3u8", "hls" -> 40
                "mpd" -> 20; else -> 0
            }
            if ("googlevideo" in u || "videoplayback" in u) s += 30
            if ("blob:" in u) s -= 100
            if (m.source.startsWith("dom") || m.source == "js" || m.source == "dom-bridge" || m.source == "dom-blob") s += 35
            // One point per MiB, capped at 40: 25 MiB adds 25 and 300 MiB adds 40. An mp4 from
            // videoplayback found by js with no size scores 50+30+35 = 115.
            if (m.sizeBytes > 0) s += (m.sizeBytes / (1024 * 1024)).toInt().coerceAtMost(40)
            return s
        }

        // Collects URLs of visible <video> elements and their <source> children,
        // skipping blob/data, image and ad URLs.
        val SCRAPE_JS = """
(function(){
  var out=[], seen={};
  var pageTitle=(document.title||'').replace(/\s+/g,' ').trim();
  function visible(el){
    try{
      var r=el.getBoundingClientRect();
      if(!r || r.width<32 || r.height<32) return false;
      if(r.bottom<0 || r.right<0 || r.top>(window.innerHeight||0) || r.left>(window.innerWidth||0)) return false;
      var st=window.getComputedStyle(el);
      if(!st || st.display==='none' || st.visibility==='hidden' || parseFloat(st.opacity||'1')===0) return false;
      return true;
    }catch(e){ return false; }
  }
  function add(u,t){
    if(!u || typeof u!=='string') return;
    if(u.indexOf('blob:')===0 || u.indexOf('data:')===0) return;
    if(u.indexOf('http')!==0){ try{u=new URL(u,document.baseURI).href;}catch(e){return;} }
    if(/^image\//i.test(t||'')) return;
    if(/\.(jpg|jpeg|png|webp|gif)(\?|${'$'})/i.test(u)) return;
    if(/doubleclick|googlesyndication|\/ads\/|advert|vast\.|pagead|preroll|midroll/i.test(u)) return;
    if(seen[u]) return; seen[u]=1;
    out.push({url:u,type:t||'',title:pageTitle});
  }
  // Visible / playing <video> only — not random network/ad media
  document.querySelectorAll('video').forEach(function(el){
    try{
      if(!visible(el)) return;
      add(el.currentSrc, 'video/');
      add(el.src, 'video/');
      el.querySelectorAll('source').forEach(function(s){ add(s.src,s.type||'video/'); });
    }catch(e){}
  });
  return JSON.stringify(out);
})();
""".trimIndent()
    }
}
