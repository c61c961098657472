package com.norletia.pro.translate

import java.net.URI

/** Page-translation helpers for the web view. */
object PageTranslator {

    /**
     * True for Google's translate proxy pages: `*.translate.goog`, translate.googleusercontent.com,
     * and translate.google.* pages that wrap another site (`/translate?u=…`, `/website?u=…`).
     * The translator's own home page is not a wrapper.
     */
    fun isGoogleTranslateWrapperUrl(url: String?): Boolean {
        val uri = runCatching { URI(url.orEmpty().trim()) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        if (host.endsWith(".translate.goog") || host == "translate.googleusercontent.com") return true
        if (!host.startsWith("translate.google.")) return false
        val path = uri.path.orEmpty()
        return (path.startsWith("/translate") || path.startsWith("/website")) &&
            uri.rawQuery.orEmpty().split('&').any { it.startsWith("u=") }
    }

    /**
     * Script returning the text carried by the page's images when OCR finds none: alt, title and
     * aria-label of each sizeable image and the caption of its figure, one per line, without
     * repeats, at most 8000 characters.
     */
    fun extractImageTextScript(): String = """
(function(){
  try {
    var seen = {}, out = [];
    function put(s){ s = (s || '').replace(/\s+/g, ' ').trim(); if (s.length < 2 || seen[s]) return; seen[s] = 1; out.push(s); }
    Array.prototype.slice.call(document.images || []).forEach(function(im){
      var r = im.getBoundingClientRect(); if (r.width < 48 && r.height < 48) return;
      put(im.alt); put(im.title); put(im.getAttribute('aria-label'));
      var f = im.closest('figure'); if (f) { var c = f.querySelector('figcaption'); if (c) put(c.innerText); }
    });
    document.querySelectorAll('[role="img"][aria-label]').forEach(function(e){ put(e.getAttribute('aria-label')); });
    return out.join('\n').slice(0, 8000);
  } catch(e) { return ''; }
})();
""".trimIndent()
}
