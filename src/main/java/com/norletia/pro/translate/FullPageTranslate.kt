package com.norletia.pro.translate

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import com.norletia.pro.lang.LangCodes
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-page translation helpers.
 *
 *  1. Text lane: texts are split into batches ([chunk]) and their endpoint
 *     responses parsed into one string per input ([parseBatch]).
 *  2. Image lane ([collectImagesScript]): visible images are reported to the native
 *     bridge for OCR, and recognised blocks are drawn over the image ([OVERLAY_FN]).
 *
 * Endpoints are uncredentialed (`client=gtx` / dict-chrome-ex); 429/503/HTML
 * responses raise [RateLimited] so the caller can back off.
 */
object FullPageTranslate {

    /** Explains which scripts the on-device OCR can recognise. */
    const val BENGALI_OCR_NOTE =
        "On-device OCR (Google ML Kit) reads Latin, Devanagari, Chinese, Japanese and Korean text. " +
            "Bengali-script text inside images is NOT supported by ML Kit, so it can't be recognised."

    /** User-Agent sent with translation requests. */
    private const val UA =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36"

    /** Translate endpoints, most-preferred first. Free, no-API-key Google paths. */
    private val endpoints = listOf(
        "https://translate.googleapis.com/translate_a/t?client=gtx&sl=auto&dt=t&tl=",
        "https://clients5.google.com/translate_a/t?client=dict-chrome-ex&sl=auto&tl=",
    )

    /** Access-ordered LRU cache, capped at 6000 entries. */
    private val cache = object : LinkedHashMap<String, String>(512, 0.75f, true) {
        // The map is access-ordered, so reads count as use, and this evicts the least recently
        // used entry once an insert pushes the size past 6000.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 6000
    }

    /** Thrown when the endpoint is rate-limiting/blocking so the caller can back off. */
    class RateLimited : Exception("rate limited")

    /**
     * Split texts into batches capped by BOTH item count and total chars so a long
     * article stays at a few requests. Returns the input indices of each batch.
     */
    fun chunk(texts: List<String>, maxItems: Int = 60, maxChars: Int = 4500): List<List<Int>> {
        val out = mutableListOf<MutableList<Int>>()
        var cur = mutableListOf<Int>(); var chars = 0
        texts.forEachIndexed { i, t ->
            val l = t.length.coerceAtMost(maxChars)
            // A batch is closed only when it already holds something, so one text longer than
            // maxChars still gets its own batch and no empty batch is ever emitted. With maxChars
            // 4500, texts of 3000 and 2000 chars give [[0],[1]].
            if (cur.isNotEmpty() && (cur.size >= maxItems || chars + l > maxChars)) {
                out.add(cur); cur = mutableListOf(); chars = 0
            }
            cur.add(i); chars += l
        }
        /**
         * This flushes the trailing partial batch; empty input returns an empty list.
         */
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    /**
     * Parse the endpoint's *unwrapped* JSON body into one string per input text.
     * Shapes: `gtx` single → ["t"]; `gtx` batch → [["t1","src"] or "t1", …];
     * dict-chrome-ex → ["t1","t2",…]. Returns a null-padded list of [expected].
     */
    fun parseBatch(body: String, expected: Int): List<String?> {
        val out = MutableList<String?>(expected) { null }
        val trimmed = body.trim()
        // A body that is not a JSON array returns all nulls instead of throwing.
        if (!trimmed.startsWith("[")) return out
        // This throws JSONException if the body starts with "[" but is not valid JSON.
        val arr = JSONArray(trimmed)
        // Elements beyond expected are ignored, and missing ones stay null, so the result size is
        // always expected.
        val n = minOf(arr.length(), expected)
        for (i in 0 until n) {
            val el = arr.opt(i)
            // ["t1","src"] and [["t1",…]] both yield "t1"; numbers, objects and JSON null yield
            // null.
            out[i] = when (el) {
                is String -> el
                is JSONArray -> el.opt(0)?.let { if (it is String) it else if (it is JSONArray) it.optString(0, null) else null }
                else -> null
            }
        }
        // A single input answered as `["t","src"]` (translation followed by the
        // detected source language): the translation is arr[0].
        if (expected == 1 && arr.length() == 2 && arr.opt(0) is String && arr.opt(1) is String) {
            out[0] = arr.getString(0)
        }
        return out
    }

    /**
     * Translates [texts] into [lang0] (mapped to Google's `tl` code), one entry per input; blank
     * texts and texts the endpoint left out stay null. Cached texts are not sent again. Each batch
     * tries the endpoints in order; when all are throttled [RateLimited] is thrown, and when all
     * fail otherwise the last failure is thrown.
     */
    fun translate(texts: List<String>, lang0: String): List<String?> {
        val lang = LangCodes.googleOr(lang0)
        val out = MutableList<String?>(texts.size) { null }
        val todo = ArrayList<Int>()
        synchronized(cache) {
            texts.forEachIndexed { i, t ->
                if (t.isBlank()) return@forEachIndexed
                val hit = cache["$lang\u0000$t"]
                if (hit != null) out[i] = hit else todo.add(i)
            }
        }
        for (batch in chunk(todo.map { texts[it] })) {
            val idx = batch.map { todo[it] }
            val part = idx.map { texts[it] }
            var res: List<String?>? = null
            var failure: Exception? = null
            var limited = 0
            for (ep in endpoints) {
                try { res = post(ep, lang, part); break }
                catch (e: RateLimited) { limited++; failure = e }
                catch (e: IOException) { failure = e }
            }
            val got = res ?: throw (if (limited == endpoints.size) RateLimited() else failure ?: IOException("translate failed"))
            synchronized(cache) {
                idx.forEachIndexed { k, i ->
                    val tr = got[k] ?: return@forEachIndexed
                    out[i] = tr
                    cache["$lang\u0000${texts[i]}"] = tr
                }
            }
        }
        return out
    }

    /** POST one batch and parse; throws RateLimited on 429/503/HTML. */
    private fun post(endpoint: String, lang: String, texts: List<String>): List<String?> {
        // The language is appended to the endpoint's trailing `tl=`, so every endpoint string must
        // end with that parameter.
        val conn = (URL(endpoint + URLEncoder.encode(lang, "UTF-8"))
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000; readTimeout = 20_000; doOutput = true
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        }
        // Each text becomes a repeated `q` field in input order, which lets parseBatch map results
        // back by position.
        val body = buildString {
            texts.forEachIndexed { i, t ->
                if (i > 0) append('&'); append("q="); append(URLEncoder.encode(t, "UTF-8"))
            }
        }
        // The body must be written before responseCode is read, because reading the code completes
        // the request.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        if (code !in 200..299) { conn.errorStream?.close(); conn.disconnect() }
        // Only 429 and 503 signal throttling; other non-2xx codes become plain IOExceptions.
        if (code == 429 || code == 503) throw RateLimited()
        if (code !in 200..299) throw IOException("HTTP $code")
        // bufferedReader decodes as UTF-8, and a 2xx body containing HTML is treated as a block
        // page and raised as RateLimited.
        conn.inputStream.bufferedReader().use { reader ->
            return reader.readText().let { s ->
                if (s.contains("<html", ignoreCase = true)) throw RateLimited() else parseBatch(s, texts.size)
            }
        }
    }

    // ─────────────────── injected JS ───────────────────

    /**
     * Defines `window.__avOcrOverlay(d)`, which draws the translated OCR blocks of
     * image `d.i` as a non-translatable overlay positioned over that image.
     */
    const val OVERLAY_FN = """
window.__avOcrOverlay = window.__avOcrOverlay || function(d){
  try {
    var im = document.querySelector('img[data-norletia-ocr="' + d.i + '"]'); if (!im) return;
    var r = im.getBoundingClientRect(), sx = window.scrollX||0, sy = window.scrollY||0;
    var old = document.getElementById('__avocr_' + d.i); if (old) old.remove();
    var box = document.createElement('div'); box.id = '__avocr_' + d.i; box.className = 'norletia-ocr-overlay notranslate';
    box.setAttribute('translate','no');
    box.style.cssText = 'position:absolute;z-index:2147483600;pointer-events:none;left:'+(r.left+sx)+'px;top:'+(r.top+sy)+'px;width:'+r.width+'px;height:'+r.height+'px;';
    var kx = r.width / d.iw, ky = r.height / d.ih;
    d.blocks.forEach(function(b){
      var e = document.createElement('div');
      var h = Math.max(12, (b.b - b.t) * ky);
      e.textContent = b.text;
      e.style.cssText = 'position:absolute;left:'+(b.l*kx)+'px;top:'+(b.t*ky)+'px;min-width:'+Math.max(24,(b.r-b.l)*kx)+'px;max-width:'+Math.max(60, r.width - b.l*kx)+'px;'+
        'background:rgba(255,255,255,0.92);color:#000;font:600 '+Math.min(22, Math.max(10, h*0.55))+'px/1.2 sans-serif;padding:1px 3px;border-radius:4px;box-shadow:0 1px 3px rgba(0,0,0,.35);white-space:normal;word-break:break-word;';
      box.appendChild(e);
    });
    var tag = document.createElement('div'); tag.textContent = 'Norletia OCR → ' + d.lang;
    tag.style.cssText = 'position:absolute;right:2px;bottom:2px;background:rgba(0,0,0,.6);color:#fff;font:10px sans-serif;padding:1px 4px;border-radius:3px;';
    box.appendChild(tag);
    document.body.appendChild(box);
  } catch(e) {}
};
"""

    /** Removes all OCR overlays; returns the count removed. */
    const val REMOVE_OVERLAYS_SCRIPT =
        "(function(){var l=document.querySelectorAll('.norletia-ocr-overlay');for(var i=0;i<l.length;i++)l[i].remove();return String(l.length);})();"

    /** Revert the last full-page translation via `window.__avTrRestore`, if present. */
    const val RESTORE_SCRIPT =
        "(function(){try{return window.__avTrRestore?String(window.__avTrRestore()):'none';}catch(e){return 'error';}})();"

    /** Scripts the on-device OCR can recognise. */
    val OCR_SCRIPTS = listOf("Latin", "Devanagari", "Chinese", "Japanese", "Korean")

    /**
     * Start script for live page translation: numbers the page's visible text nodes, sends them
     * to `NorletiaBridge.translateBatch` as `{lang, total, items: [[key, text], …]}` and defines
     * `window.__avTrApply(payload)` (writes the translations back) and `window.__avTrRestore()`
     * (puts the original text back). Text added to the page later is sent as it arrives.
     */
    fun startScript(lang: String) = """
(function(){
  try {
    var B = window.NorletiaBridge; if (!B || !B.translateBatch || !document.body) return 'no';
    if (window.__avTrRestore) { try { window.__avTrRestore(); } catch(e) {} }
    var lang = ${JSONObject.quote(lang)}, nodes = [], orig = [];
    var SKIP = /^(SCRIPT|STYLE|NOSCRIPT|TEXTAREA|INPUT|SELECT|CODE|PRE|KBD|SAMP|SVG|MATH|IFRAME|OBJECT)${'$'}/i;
    function ok(n){
      var t = n.nodeValue; if (!t || t.trim().length < 2 || !/[A-Za-z\u00C0-\uFFFF]/.test(t)) return false;
      for (var e = n.parentElement; e; e = e.parentElement) {
        if (SKIP.test(e.tagName) || e.isContentEditable || e.getAttribute('translate') === 'no' ||
            (e.classList && (e.classList.contains('notranslate') || e.classList.contains('norletia-ocr-overlay')))) return false;
      }
      return !!n.parentElement;
    }
    function add(n, out){ if (n.__avTrK === undefined && ok(n)) { n.__avTrK = nodes.length; nodes.push(n); orig.push(n.nodeValue); out.push([n.__avTrK, n.nodeValue.trim()]); } }
    function collect(root){
      var out = []; if (root.nodeType === 3) { add(root, out); return out; }
      var w = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null), n;
      while ((n = w.nextNode())) add(n, out);
      return out;
    }
    function send(items){
      for (var i = 0; i < items.length; i += 100) {
        try { B.translateBatch(JSON.stringify({lang: lang, total: nodes.length, items: items.slice(i, i + 100)})); } catch(e) {}
      }
    }
    window.__avTrApply = function(p){
      try {
        var d = typeof p === 'string' ? JSON.parse(p) : p, c = 0;
        (d.items || []).forEach(function(it){
          var n = nodes[it[0]], t = it[1]; if (!n || t == null) return;
          var o = orig[it[0]]; n.nodeValue = o.match(/^\s*/)[0] + t + o.match(/\s*${'$'}/)[0]; c++;
        });
        return c;
      } catch(e) { return 0; }
    };
    var pend = null, timer = 0;
    var obs = new MutationObserver(function(ms){
      ms.forEach(function(m){ m.addedNodes.forEach(function(a){ if (a.nodeType === 1 || a.nodeType === 3) (pend = pend || []).push(a); }); });
      if (pend && !timer) timer = setTimeout(function(){
        timer = 0; var l = pend || []; pend = null; var items = [];
        l.forEach(function(a){ if (document.body.contains(a)) items = items.concat(collect(a)); });
        if (items.length) send(items);
      }, 600);
    });
    obs.observe(document.body, {childList: true, subtree: true});
    window.__avTrRestore = function(){
      obs.disconnect(); if (timer) clearTimeout(timer);
      var c = 0;
      for (var i = 0; i < nodes.length; i++) { if (nodes[i].nodeValue !== orig[i]) { nodes[i].nodeValue = orig[i]; c++; } delete nodes[i].__avTrK; }
      nodes = []; orig = []; window.__avTrApply = null; window.__avTrRestore = null;
      return c;
    };
    send(collect(document.body));
    return String(nodes.length);
  } catch(e) { return 'error'; }
})();
""".trimIndent()

    /**
     * Tags up to 24 sufficiently large, near-viewport, non-SVG images with
     * `data-norletia-ocr` and reports them to `NorletiaBridge.ocrImages` as JSON.
     */
    fun collectImagesScript(): String = """
(function(){
  try {
    var imgs = Array.prototype.slice.call(document.images || []), out = [];
    var vh = window.innerHeight || 800, sy = window.scrollY || 0, sx = window.scrollX || 0;
    imgs.forEach(function(im, i){
      if (out.length >= 24) return;
      var r = im.getBoundingClientRect();
      if (r.width < 90 || r.height < 40) return;
      if (r.bottom < -vh || r.top > vh * 3) return;
      var src = im.currentSrc || im.src; if (!src || src.indexOf('blob:') === 0) return;
      if (/\.svg(\?|${'$'})/i.test(src)) return;
      im.setAttribute('data-norletia-ocr', String(i));
      out.push({i:i, src:src, x:r.left+sx, y:r.top+sy, w:r.width, h:r.height, nw:im.naturalWidth||0, nh:im.naturalHeight||0, lang:(document.documentElement.lang||'')});
    });
    if (window.NorletiaBridge && NorletiaBridge.ocrImages) NorletiaBridge.ocrImages(JSON.stringify(out));
    return String(out.length);
  } catch(e) { return 'error'; }
})();
""".trimIndent()
}
