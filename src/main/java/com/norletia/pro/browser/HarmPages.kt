/*
 * Builds a self-contained warning page as one HTML string with inline styles and no outside
 * resources, placing the escaped list name in the text and the escaped address, cut to its first
 * 300 characters, in a code block.
 */
package com.norletia.pro.browser

/**
 * Block pages shown in place of dangerous sites.
 */
object HarmPages {
    /**
     * Replaces & first so the entities added by the later replacements are not escaped a second
     * time; for example a<b&c becomes a&lt;b&amp;c.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Block page for a blocked address; `what` names the list it is on. */
    fun blockedHtml(url: String, what: String): String =
        "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Blocked</title>\n" +
        "<style>body{margin:0;font-family:sans-serif;background:linear-gradient(160deg,#fde8e8,#f4f6fb);color:#1b1f2a;display:flex;min-height:100vh;align-items:center;justify-content:center}\n" +
        ".c{margin:20px;padding:24px;border-radius:20px;background:rgba(255,255,255,.85);box-shadow:0 8px 30px rgba(0,0,0,.12);max-width:440px}\n" +
        "h1{font-size:20px;color:#c62828;margin:0 0 8px}p{line-height:1.45;font-size:15px}code{word-break:break-all;font-size:12px;color:#555}</style></head>\n" +
        "<body><div class=\"c\"><h1>&#9888; Dangerous site blocked</h1><p>NxT PrO stopped this page because it is listed for <b>${esc(what)}</b>. Nothing from it was loaded.</p><code>${esc(url.take(300))}</code></div></body></html>"
}
