package com.norletia.pro.downloads

import android.content.Context
import com.norletia.pro.media.DetectedMedia
import com.norletia.pro.media.MediaProbe
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Download anyway" — when the browser's own Saver finds nothing usable on a page, this is the
 * safety net. It re-reads the page (the DOM scan in [SNIFF_JS]: media elements, data-* attributes,
 * meta / JSON-LD tags and media URLs inside inline scripts), folds in whatever the page put on the
 * network, and downloads the most likely real file.
 *
 * Protected (DRM) network media is left out, and a page that only offers protected or blob:
 * streams is reported with [PROTECTED_MSG]. Ads, blob: URLs and junk images (thumbnails,
 * sprites, posters, …) are filtered out.
 *
 * The decision logic ([Sniff], [parse], [candidates], [run]) is pure; the live side-effects
 * sit behind the [sniffer] and [runner] seams.
 */
object DownloadAnyway {

    const val NOTHING_MSG = "Nothing downloadable was found on this page \u2014 the site only returned a web page."
    const val PROTECTED_MSG = "This site protects the stream, so it can't be saved."
    const val RISK_TEXT = "NxT PrO couldn't confirm this file. It will search the page again and save whatever media or file it finds. Files from unknown sources can be unsafe or not what you expect."
    const val RISK_TITLE = "Download at your own risk?"

    /** What the page's own scripts / metadata / DOM attributes pointed at. A pure value. */
    data class Sniff(
        val found: List<Found>,
        val blob: Boolean,          // the page referenced a blob: URL
        val drm: Boolean,           // an element reports protected media (mediaKeys / EME)
        val hasMediaElement: Boolean,
        val title: String = ""
    )

    /**
     * One URL per row after parse. Height and area are 0 when unknown, and area is set only for
     * images.
     */
    data class Found(
        val url: String,
        val kind: String,           // "hls" | "dash" | "direct"
        val type: String,           // "video" | "audio" | "image"
        val heightPx: Int = 0,
        val area: Long = 0L,        // images only — the larger one is the real picture
        val from: String = ""       // "el" | "source" | "attr" | "meta:…" | "script" | "img" | "network"
    )

    /** Page-script sniffer seam. */
    @Volatile
    var sniffer: (suspend (DownloadPrompt.Request) -> Pair<Sniff?, List<Found>>)? = null

    /** Runs a real Download Anyway; swappable so callers can be driven without the network. */
    @Volatile
    var runner: suspend (Context, DownloadPrompt.Request, String) -> DownloadPrompt.Outcome =
        { ctx, req, name -> runReal(ctx, req, name) }

    /**
     * Decide whether Download Anyway is offered at all: never when restricted, otherwise when
     * the browser's Save came up empty, was blocked, or couldn't tell the file's type or size.
     */
    fun offered(
        restricted: Boolean,
        optionsEmpty: Boolean,
        blocked: Boolean,
        typeKnown: Boolean,
        sizeKnown: Boolean
    ): Boolean = !restricted && (optionsEmpty || blocked || !typeKnown || !sizeKnown)

    // ── The page-read script ─────────────────────────────────────────────────────────
    /**
     * Read-only page scan. Same-origin subframes are read directly; other frames are asked via
     * postMessage and their answers merged into the top frame's result.
     */
    const val SNIFF_JS = "(function(){if(window.__avSniffSet)return;window.__avSniffSet=1;\n" +
        "function scan(){var out={media:[],imgs:[],meta:[],script:[],blob:0,drm:0,mediaEls:0,title:String(document.title||'').slice(0,200)};\n" +
        "function add(a,u,x){if(!u||typeof u!=='string')return;u=u.trim();if(!u)return;if(/^blob:/i.test(u)){out.blob=1;return;}if(/^(data|javascript|about):/i.test(u))return;\n" +
        "try{u=new URL(u,location.href).href;}catch(e){return;}if(!/^https?:/i.test(u))return;var o={u:u};if(x)for(var k in x)o[k]=x[k];if(a.length<400)a.push(o);}\n" +
        "function doc1(doc,depth){try{\n" +
        "doc.querySelectorAll('video,audio').forEach(function(m){var t=m.tagName.toLowerCase();out.mediaEls++;try{if(m.mediaKeys)out.drm=1;}catch(e){}\n" +
        "add(out.media,m.currentSrc,{t:t,h:m.videoHeight||0,from:'el'});add(out.media,m.getAttribute('src'),{t:t,h:m.videoHeight||0,from:'el'});\n" +
        "m.querySelectorAll('source').forEach(function(s){add(out.media,s.getAttribute('src'),{t:t,type:s.getAttribute('type')||'',q:(s.getAttribute('label')||'')+' '+(s.getAttribute('res')||'')+' '+(s.getAttribute('size')||'')+' '+(s.getAttribute('data-quality')||'')+' '+(s.getAttribute('title')||''),from:'source'});});});\n" +
        "var A=['data-src','data-video','data-video-src','data-video-url','data-mp4','data-hls','data-file','data-stream','data-url'];\n" +
        "doc.querySelectorAll('[data-video],[data-video-src],[data-video-url],[data-mp4],[data-hls],[data-file],[data-stream],video[data-src],audio[data-src],source[data-src]').forEach(function(e){A.forEach(function(a){var v=e.getAttribute(a);if(v)add(out.media,v,{from:'attr',q:e.getAttribute('data-quality')||''});});});\n" +
        "doc.querySelectorAll('img').forEach(function(i){var best=i.currentSrc||i.src,bw=0;try{if(i.srcset){i.srcset.split(',').forEach(function(p){var s=p.trim().split(/\\s+/);var w=parseInt(s[1],10)||0;if(w>bw){bw=w;best=s[0];}});}}catch(e){}\n" +
        "add(out.imgs,best,{w:i.naturalWidth||0,h:i.naturalHeight||0,sw:bw});});\n" +
        "doc.querySelectorAll('meta[property],meta[name],meta[itemprop]').forEach(function(m){var p=String(m.getAttribute('property')||m.getAttribute('name')||m.getAttribute('itemprop')||'').toLowerCase();\n" +
        "if(/^(og:video(:url|:secure_url)?|og:audio(:url|:secure_url)?|og:image(:url|:secure_url)?|twitter:player:stream|twitter:image(:src)?|contenturl)$/.test(p))add(out.meta,m.getAttribute('content'),{p:p});});\n" +
        "doc.querySelectorAll('script[type=\"application/ld+json\"]').forEach(function(s){try{(function w(x,d){if(!x||d>8)return;if(Array.isArray(x)){x.forEach(function(y){w(y,d+1);});return;}\n" +
        "if(typeof x==='object'){if(typeof x.contentUrl==='string')add(out.meta,x.contentUrl,{p:'ld:'+String(x['@type']||'').toLowerCase()});for(var k in x)if(x[k]&&typeof x[k]==='object')w(x[k],d+1);}})(JSON.parse(s.textContent),0);}catch(e){}});\n" +
        "var txt='';doc.querySelectorAll('script:not([src])').forEach(function(s){if(txt.length<4000000)txt+=s.textContent+'\\n';});\n" +
        "txt=txt.replace(/\\\\\\//g,'/').replace(/\\\\u0026/gi,'&').replace(/\\\\u002f/gi,'/');\n" +
        "var m,re1=/(setVideoUrlHigh|setVideoUrlLow|setVideoHLS|setVideoUrl)\\(\\s*['\"]([^'\"]+)['\"]/g;while((m=re1.exec(txt))&&out.script.length<300)add(out.script,m[2],{k:m[1]});\n" +
        "var re2=/[\"']?(video_url|video_alt_url\\d*|videoUrl|video_src|videoSrc|hls_?url|hlsUrl|mp4_?url|mp4Url|file|src|url|contentUrl|stream_?url|playlist|source)[\"']?\\s*[:=]\\s*[\"']((?:https?:)?\\/\\/[^\"'\\s]+|\\/[^\"'\\s]+\\.(?:m3u8|mpd|mp4|webm|mp3|m4a)[^\"'\\s]*)[\"']/gi;\n" +
        "while((m=re2.exec(txt))&&out.script.length<300)add(out.script,m[2],{k:m[1],c:txt.slice(Math.max(0,m.index-80),m.index)});\n" +
        "var re3=/https?:\\/\\/[^\"'\\s<>\\\\]+?\\.(?:m3u8|mpd|mp4|m4v|webm|mov|mkv|mp3|m4a|aac|ogg|opus|flac|wav)(?:\\?[^\"'\\s<>\\\\]*)?(?=[\"'\\s<>\\\\,;)]|$)/gi;\n" +
        "while((m=re3.exec(txt))&&out.script.length<300)add(out.script,m[0],{k:'url',c:txt.slice(Math.max(0,m.index-80),m.index)});\n" +
        "doc.querySelectorAll('iframe,frame').forEach(function(f){var d=null;try{d=f.contentDocument;}catch(e){}if(d&&depth<3)doc1(d,depth+1);});\n" +
        "}catch(e){}}\n" +
        "doc1(document,0);return out;}\n" +
        "function merge(a,b){['media','imgs','meta','script'].forEach(function(k){(b[k]||[]).forEach(function(x){if(a[k].length<800)a[k].push(x);});});if(b.blob)a.blob=1;if(b.drm)a.drm=1;a.mediaEls+=(b.mediaEls|0);}\n" +
        "function kids(msg){try{var f=document.querySelectorAll('iframe,frame');for(var i=0;i<f.length;i++){try{f[i].contentWindow.postMessage(msg,'*');}catch(e){}}}catch(e){}}\n" +
        "window.__avSniffStart=function(){var r=scan();window.__avSniffAcc=r;kids({__avsniff:1});return 1;};\n" +
        "window.__avSniffResult=function(){var r=window.__avSniffAcc||scan();try{return JSON.stringify(r).slice(0,3000000);}catch(e){return '{}';}};\n" +
        "window.addEventListener('message',function(e){var d=e.data;if(!d||typeof d!=='object')return;\n" +
        "if(d.__avsniff&&window.top!==window&&e.source===window.parent){kids(d);var r=scan();try{window.top.postMessage({__avsniffR:r},'*');}catch(x){}}\n" +
        "else if(d.__avsniffR&&window.top===window&&window.__avSniffAcc){try{merge(window.__avSniffAcc,d.__avsniffR);}catch(x){}}},false);})();"

    // ── Pure core ────────────────────────────────────────────────────────────────────

    private val VIDEO = setOf("mp4", "m4v", "webm", "mov", "mkv", "3gp", "ts", "flv", "avi")
    private val AUDIO = setOf("mp3", "m4a", "aac", "ogg", "opus", "flac", "wav", "weba")
    private val IMAGE = setOf("jpg", "jpeg", "png", "webp", "gif", "avif", "bmp")

    /**
     * This matches anywhere in the URL, host and query included, and ignores case.
     */
    internal val JUNK = Regex(
        "(?i)(preview|thumb|sprite|trailer|teaser|poster|/ads?/|vast|banner|avatar|logo|icon|emoji|placeholder)"
    )

    /** Lower-case extension of the URL's last path segment, or "" unless it is 2–5 chars long. */
    fun extOfUrl(url: String): String =
        url.substringBefore('#').substringBefore('?').substringAfterLast('/')
            .substringAfterLast('.', "").lowercase(Locale.US).takeIf { it.length in 2..5 }.orEmpty()

    /**
     * Unescape a URL scraped out of a script blob (JSON-style `\/`, `\u0026`, `\u002F`, `&amp;`,
     * a protocol-relative `//`, a site-relative `/` path). Null unless the result is a real
     * absolute http(s) URL — [base] turns relatives into full ones.
     */
    fun cleanUrl(raw: String, base: String?): String? {
        var u = raw.trim()
            .replace("\\/", "/")
            .replace("\\u0026", "&")
            .replace("\\u002F", "/")
            .replace("&amp;", "&")
        // A protocol-relative URL takes "http:" only when the base is plain http. With an https
        // base or no base it becomes https.
        if (u.startsWith("//")) u = (if (base != null && base.startsWith("http://")) "http:" else "https:") + u
        // Without a base, a site-relative path stays "/…" and is rejected below. A base that
        // cannot be parsed makes the resolve throw, and the URL is dropped.
        if (u.startsWith("/") && base != null) {
            u = runCatching { URL(URL(base), u).toString() }.getOrElse { return null }
        }
        if (!u.startsWith("http://") && !u.startsWith("https://")) return null
        // URLs of 4000 characters or more are dropped.
        if (u.length >= 4000) return null
        return u
    }

    /** A rendition height read from quality labels / URL hints; 0 when none is found. */
    fun heightOf(vararg hints: String?): Int {
        for (h in hints) {
            // The first hint that holds a resolution decides, and inside it the largest one wins.
            // The digit lookarounds stop "10800" from reading as a height, while "1280x720" still
            // yields 720. heightOf("720p", "1080") is 720.
            val m = Regex("(?i)(?<![0-9])(2160|1440|1080|720|540|480|360|240|144)p?(?![0-9])").findAll(h ?: "")
                .map { it.groupValues[1].toInt() }.maxOrNull()
            if (m != null) return m
        }
        // Words are checked only when no hint had a number, and across all hints together. Order
        // matters: "full hd" also contains the word "hd", so the 1080 test must come before the
        // 720 one. "high" is matched as a plain substring.
        val all = hints.joinToString(" ").lowercase(Locale.US)
        return when {
            all.contains("4k") -> 2160
            Regex("\\bfhd\\b|full ?hd").containsMatchIn(all) -> 1080
            Regex("\\bhd\\b|high").containsMatchIn(all) -> 720
            Regex("\\bsd\\b|\\blow\\b").containsMatchIn(all) -> 360
            else -> 0
        }
    }

    /** Pure classifier — extension + MIME + a tag hint → (type, kind); type is "" when unknown. */
    fun classify(url: String, tag: String?, mime: String?): Pair<String, String> {
        val pure = extOfUrl(url)
        val mimeLow = mime.orEmpty().lowercase(Locale.US)
        val low = url.lowercase(Locale.US)
        return when {
            // The regex also catches playlists whose last segment has no extension, such as
            // ".../play/m3u8?id=1", where extOfUrl returns "".
            pure == "m3u8" || mimeLow.contains("mpegurl") || Regex("[./]m3u8(\\?|\$)").containsMatchIn(low) -> "video" to "hls"
            pure == "mpd" || mimeLow.contains("dash+xml") -> "video" to "dash"
            pure in VIDEO || mimeLow.startsWith("video/") -> "video" to "direct"
            pure in AUDIO || mimeLow.startsWith("audio/") -> "audio" to "direct"
            pure in IMAGE || mimeLow.startsWith("image/") -> "image" to "direct"
            tag == "video" -> "video" to "direct"
            tag == "audio" -> "audio" to "direct"
            else -> "" to "direct"
        }
    }

    /** Turn the raw page read-out into [Found] rows, one per URL (fragment ignored). */
    fun parse(json: String?, pageUrl: String?): Sniff {
        // Null, empty or malformed JSON reads as an empty object, which gives an empty Sniff.
        val root = runCatching { JSONObject(json ?: "{}") }.getOrElse { JSONObject() }
        val byUrl = LinkedHashMap<String, Found>()
        fun add(url: String, type: String, kind: String, h: Int, area: Long, from: String) {
            val key = url.substringBefore('#')
            val prev = byUrl[key]
            // A row replaces the stored one when it is taller or larger, and the stored height and
            // area are each the largest seen so far. The url, kind, type and from come from the
            // replacing row. A URL first read at 0p from "el" and then at 720p from "script" ends
            // as 720p with from "script".
            if (prev == null || h > prev.heightPx || area > prev.area) {
                byUrl[key] = Found(
                    url, kind, type, maxOf(h, prev?.heightPx ?: 0), maxOf(area, prev?.area ?: 0L), from
                )
            }
        }

        // A missing or non-array key yields an empty array, so each loop below simply does
        // nothing.
        fun arr(key: String): JSONArray = root.optJSONArray(key) ?: JSONArray()

        // Media from <video>/<audio>, <source>, and data-* attributes.
        val media = arr("media")
        for (i in 0 until media.length()) {
            val o = media.optJSONObject(i) ?: continue
            val url = cleanUrl(o.optString("u"), pageUrl) ?: continue
            // Rows from data-* attributes carry no tag, so they are read as video. Element rows
            // keep their own tag.
            val hint = o.optString("t").ifBlank { if (o.optString("from") == "attr") "video" else "" }
            val (type, kind) = classify(url, hint, o.optString("type"))
            // Images come only from meta and <img> rows, so an image URL found among media
            // elements is skipped.
            if (type.isBlank() || type == "image") continue
            add(
                url, type, kind,
                heightOf(o.optString("q"), o.optInt("h").takeIf { it > 0 }?.toString(), url),
                0L, o.optString("from")
            )
        }

        // Meta — <meta>, og:image, the JSON-LD contentUrl, twitter:player:stream.
        val meta = arr("meta")
        for (i in 0 until meta.length()) {
            val o = meta.optJSONObject(i) ?: continue
            val url = cleanUrl(o.optString("u"), pageUrl) ?: continue
            val p = o.optString("p").lowercase(Locale.US)
            val hint = when {
                "video" in p || "player" in p -> "video"
                "audio" in p -> "audio"
                else -> ""
            }
            val (type, kind) = classify(url, hint, "")
            // An image tag may point at a URL with no extension, so the property name then
            // supplies the type.
            val type2 = type.ifBlank { if ("image" in p) "image" else "" }
            if (type2.isBlank()) continue
            // Meta images get area 1, so any measured <img> with the same URL, read later, beats
            // them in add.
            add(url, type2, kind, heightOf(url), if (type2 == "image") 1L else 0L, "meta:$p")
        }

        // Embedded scripts — setVideoUrl*, JSON config keys, and bare media-file URLs.
        val embedded = arr("script")
        for (i in 0 until embedded.length()) {
            val o = embedded.optJSONObject(i) ?: continue
            val url = cleanUrl(o.optString("u"), pageUrl) ?: continue
            val k = o.optString("k")
            val hint = when {
                k.contains("video", ignoreCase = true) -> "video"
                k.startsWith("setVideo") -> "video"
                else -> ""
            }
            val (type, kind) = classify(url, hint, "")
            if (type.isBlank() || type == "image") continue
            val ctx = o.optString("c")
            // Only the text after the last ';', ',' or '{' in the preceding context is read for a
            // height, so a label that belongs to the previous entry is not pinned on this URL.
            // When none of those characters is present, the whole context counts. The context
            // `{"label":"1080p","hd720":"` leaves the tail `"hd720":"`, which gives 720, not 1080.
            val ctxTail = ctx.substring(maxOf(ctx.lastIndexOf(';'), ctx.lastIndexOf(','), ctx.lastIndexOf('{')) + 1)
            val h = when {
                // setVideoUrlHigh and setVideoUrlLow carry no label, so 720 and 360 stand in when
                // the URL itself shows no height.
                k == "setVideoUrlHigh" -> heightOf(url).takeIf { it > 0 } ?: 720
                k == "setVideoUrlLow" -> heightOf(url).takeIf { it > 0 } ?: 360
                else -> heightOf(k, ctxTail, url)
            }
            add(url, type, kind, h, 0L, "script")
        }

        // Images — the area lets the largest frame win over thumbnails of the same URL.
        val imgs = arr("imgs")
        for (i in 0 until imgs.length()) {
            val o = imgs.optJSONObject(i) ?: continue
            val url = cleanUrl(o.optString("u"), pageUrl) ?: continue
            // The srcset width counts when it is larger than the natural width, and a missing
            // height counts as 1, so every image gets an area of at least 1. w=640, sw=1280, h=360
            // gives 460800; w=0, sw=1200, h=0 gives 1200.
            val area = (maxOf(o.optLong("w"), o.optLong("sw")) * o.optLong("h").coerceAtLeast(1L)).coerceAtLeast(1L)
            add(url, "image", "direct", 0, area, "img")
        }

        return Sniff(
            found = byUrl.values.toList(),
            blob = root.optInt("blob") == 1,
            drm = root.optInt("drm") == 1,
            hasMediaElement = root.optInt("mediaEls") > 0,
            title = root.optString("title")
        )
    }

    /** Network-detected media as [Found] rows; protected and non-http entries are dropped. */
    fun fromNetwork(list: List<DetectedMedia>): List<Found> =
        list.filter { !it.protectedDrm && it.url.startsWith("http") }.mapNotNull { m ->
            val (type, kind) = when (m.format.lowercase(Locale.US)) {
                "m3u8", "hls" -> "video" to "hls"
                "mpd" -> "video" to "dash"
                else -> classify(m.url, null, m.mimeHint)
            }
            if (type.isBlank()) null
            else Found(m.url, kind, type, heightOf(m.quality, m.label, m.url), 0L, "network")
        }

    /** Ranking score: taller first, direct video / HLS / element sources nudged up, junk sunk. */
    internal fun score(f: Found): Long {
        // Height times ten outweighs every bonus (at most 5 + 2 = 7), so the bonuses only order
        // rows of equal height. The junk penalty sinks a row below even 2160p (21600). A 720p
        // direct video from "el" scores 7207; a 1080p HLS row scores 10803.
        var s = f.heightPx * 10L
        if (f.kind == "direct" && f.type == "video") s += 5
        if (f.kind == "hls") s += 3
        if (f.from == "el" || f.from == "source") s += 2
        return if (JUNK.containsMatchIn(f.url)) s - 100000 else s
    }

    private val NOT_FILE_APP = setOf(
        "application/json", "application/javascript", "application/x-javascript",
        "application/xhtml+xml", "application/xml", "application/x-www-form-urlencoded",
        "application/ld+json", "application/manifest+json"
    )

    /**
     * Did the response headers say "this is a file"? An attachment disposition, or a video /
     * audio content type, or an application/ type that isn't text-like (JSON, script, XML, HTML…).
     */
    fun isFileResponse(contentType: String?, contentDisposition: String?): Boolean {
        // An attachment disposition marks a file whatever the content type says.
        if (contentDisposition?.lowercase(Locale.US)?.trim()?.startsWith("attachment") == true) return true
        // Parameters such as "; charset=utf-8" are cut off before comparing.
        val ct = contentType.orEmpty().lowercase(Locale.US).substringBefore(';').trim()
        return ct.startsWith("video/") || ct.startsWith("audio/") ||
            (ct.startsWith("application/") && ct !in NOT_FILE_APP && "html" !in ct)
    }

    /** A file a probe ([probeFile]) confirmed, with the headers of that one response. */
    data class FileHit(
        val url: String,
        val mime: String,
        val disposition: String?,
        val length: Long
    )

    /**
     * Merge the page read-out ([sniff]) with network candidates, drop ads / blob: URLs, keep the
     * tallest row per URL, rank, and resolve each into a downloadable [DownloadPrompt.Option].
     * The browser's own http / local options stay; [fallbacks] not already offered are appended
     * as plain links. Empty ⇒ nothing usable was found.
     */
    fun candidates(
        existing: List<DownloadPrompt.Option>,
        sniff: Sniff?,
        network: List<Found>,
        fallbacks: List<String>,
        isAd: (String) -> Boolean = { false }
    ): List<DownloadPrompt.Option> {
        val pool = ((sniff?.found.orEmpty()) + network).filter { !isAd(it.url) && !it.url.startsWith("blob:") }
        // Page finds come before network rows in the pool, so on equal heights maxBy keeps the
        // page row. Fragments are ignored when grouping.
        val best = pool.groupBy { it.url.substringBefore('#') }.values.map { g -> g.maxBy { it.heightPx } }
        val vids = best.filter { it.type == "video" }.sortedByDescending { score(it) }
        val auds = best.filter { it.type == "audio" }.sortedByDescending { score(it) }
        // Images are a LAST resort: a page with media elements would otherwise see a poster /
        // gallery image ranked in next to its real <video src="…mp4">. Only offer a handful of
        // clean frames when there is nothing else.
        val imgs = if (existing.isEmpty() && vids.isEmpty() && auds.isEmpty() && sniff?.hasMediaElement != true)
            // Junk-named frames are dropped first, then the three largest by area are kept.
            best.filter { it.type == "image" && !JUNK.containsMatchIn(it.url) }.sortedByDescending { it.area }.take(3)
        else emptyList()
        val founds = vids + auds + imgs
        // HLS and DASH rows are labelled and named as mp4. A direct row keeps its extension only
        // when it is a known video, audio or image one, with jpeg written as jpg. Otherwise the
        // label falls back to the capitalised type.
        val foundOpts = founds.map { f ->
            val pure = if (f.kind != "direct") "mp4" else extOfUrl(f.url).let { if (it in VIDEO || it in AUDIO || it in IMAGE) it else "" }.replace("jpeg", "jpg")
            val label = when (f.kind) {
                "hls" -> "HLS → MP4"
                "dash" -> "DASH → MP4"
                else -> pure.uppercase().ifBlank { f.type.replaceFirstChar { it.uppercase() } }
            }
            val res = if (f.heightPx > 0) "${f.heightPx}p · " else ""
            DownloadPrompt.Option(
                LabelText.clean(res + label), f.url, f.kind,
                if (f.kind == "direct") DlNames.mimeFor(pure).orEmpty() else "",
                pure, f.heightPx
            )
        }
        // The browser's own http / local options stay; page finds with the same URL are dropped.
        val kept = existing.filter { it.url.startsWith("http") || it.kind == "local" }
        // Existing options win over page finds with the same URL. The sort is stable, so rows that
        // tie on height and kind keep the score order built above.
        val merged = (kept + foundOpts.filter { f -> kept.none { it.url == f.url } })
            .sortedWith(compareByDescending<DownloadPrompt.Option> { it.heightPx }
                .thenByDescending { if (it.kind == "direct") 1 else 0 }
                .thenByDescending { if (it.kind == "hls") 1 else 0 })
        val page = fallbacks.filter { u -> u.startsWith("http") && merged.none { it.url == u } && !isAd(u) }
            .distinct()
            .map { u -> DownloadPrompt.Option("Link / page file", u, DownloadPrompt.kindFor(u, null), "", "") }
        return merged + page
    }

    /** A clean base file name (no known extension, no stray dots), or "download". */
    fun cleanBase(name: String): String {
        val safe = DlNames.safeFileName(name.trim()).ifBlank { "download" }
        val ext = DlNames.extOf(safe)
        val base = if (ext.isNotEmpty() && DlNames.mimeFor(ext) != null) safe.substringBeforeLast('.') else safe
        // Once a known extension is cut, any extension DlNames.extOf still reports has its dots
        // turned into spaces, so the name gains no second extension. A blank result becomes
        // "download".
        return (if (DlNames.extOf(base).isNotEmpty()) base.replace('.', ' ') else base).trim().ifBlank { "download" }
    }

    /** [PROTECTED_MSG] when the page or the first error points at DRM / blob streams, else [NOTHING_MSG]. */
    fun failureMessage(sniff: Sniff?, firstError: String?): String =
        if (sniff?.drm == true || sniff?.blob == true || firstError?.contains("DRM", ignoreCase = true) == true)
            PROTECTED_MSG
        else NOTHING_MSG

    /**
     * Sniff the page, build the candidates and start the download with the first one.
     * Any failure of the sniff counts as "nothing found"; any failure of [startFn] becomes a
     * [DownloadPrompt.Outcome.Failed] with a user-facing message.
     */
    suspend fun run(
        req: DownloadPrompt.Request,
        name: String,
        sniff: suspend (DownloadPrompt.Request) -> Pair<Sniff?, List<Found>>,
        startFn: suspend (DownloadPrompt.Request, Int, String) -> DownloadPrompt.Outcome,
        isAd: (String) -> Boolean = { false }
    ): DownloadPrompt.Outcome {
        val sniffed: Pair<Sniff?, List<Found>> = try {
            sniff(req)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other throw from the sniff degrades to "nothing found" instead of failing the run.
            null to emptyList()
        }
        val (found, network) = sniffed
        // The fallback links are the request's first direct option URL, then the page URL itself;
        // nulls are dropped.
        val fallbacks = listOfNotNull(req.options.firstOrNull { it.kind == "direct" }?.url, req.pageUrl)
        val options = candidates(req.options, found, network, fallbacks, isAd)
        if (options.isEmpty()) return DownloadPrompt.Outcome.Failed(failureMessage(found, req.blockedReason))
        // The title falls back from the request, to the page's <title>, to "download".
        val title = req.title.ifBlank { found?.title ?: "" }.ifBlank { "download" }
        val base = cleanBase(name.trim().ifBlank { title })
        val outcome = try {
            // Index 0 is always the top-ranked option. Fallbacks sit last in the list, so they are
            // used only when nothing else survived.
            startFn(req.copy(title = title, options = options), 0, base)
        } catch (e: Throwable) {
            DownloadPrompt.Outcome.Failed(e.message ?: e.javaClass.simpleName)
        }
        return when (outcome) {
            is DownloadPrompt.Outcome.Started -> outcome
            is DownloadPrompt.Outcome.Failed -> {
                val msg = failureMessage(found, outcome.message)
                // When something was found or offered, the raw error is shown with a prefix.
                // Otherwise, and always for protected pages, the generic message stands.
                val anyFound = found?.found?.isNotEmpty() == true || network.isNotEmpty() || req.options.isNotEmpty()
                DownloadPrompt.Outcome.Failed(
                    if (msg != PROTECTED_MSG && anyFound) "Couldn't download: ${outcome.message}" else msg
                )
            }
        }
    }

    /** The live [run]: page sniff through [sniffer], download through the prompt's runner. */
    suspend fun runReal(ctx: Context, req: DownloadPrompt.Request, name: String): DownloadPrompt.Outcome =
        run(
            req, name,
            { r -> sniffer?.invoke(r) ?: (null to emptyList()) },
            { r, index, base -> DownloadPrompt.startReal(ctx, r, index, base) },
            { false }
        )

    /** GETs [url]; a [FileHit] when a 2xx response looks like a file ([isFileResponse]), else null. */
    fun probeFile(url: String, referer: String?, userAgent: String? = null): FileHit? {
        if (!url.startsWith("http")) return null
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (_: Throwable) { return null }
        return try {
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            RequestHeaders.apply(conn, RequestHeaders.build(url, referer, userAgent, 0L, false, 0L))
            val code = conn.responseCode
            // Redirects are already followed here, so only the final response's status counts.
            if (code !in 200..299) {
                null
            } else {
                val disp = conn.getHeaderField("Content-Disposition")
                if (isFileResponse(conn.contentType, disp)) {
                    // The total is derived by MediaProbe.DirectTotal from Content-Range,
                    // Content-Length and the status code.
                    val total = MediaProbe.DirectTotal.fromHeaders(
                        conn.getHeaderField("Content-Range"),
                        conn.getHeaderField("Content-Length"), code
                    )
                    // conn.url is the address after any followed redirects, so the hit records
                    // where the response actually came from.
                    FileHit(
                        conn.url?.toString() ?: url,
                        conn.contentType.orEmpty().substringBefore(';').trim(),
                        disp, total
                    )
                } else {
                    null
                }
            }
        } catch (_: Throwable) { null } finally { try { conn.disconnect() } catch (_: Throwable) {} }
    }
}
