package com.norletia.pro.browser

import android.content.Context
import android.net.Uri
import android.webkit.WebView

/**
 * Per-site "request desktop site".
 *
 * We track a set of hosts in SharedPreferences (www./m./mobile. normalized away so one toggle
 * covers a domain) and apply the desktop UA + layout to exactly those pages. The global
 * desktop switch still works as a fallback ("desktop everywhere").
 */
object DesktopSites {
    const val PREFS = "desktop_sites"
    const val WIDTH = 1280 // desktop CSS layout width
    @Volatile private var cache: MutableSet<String>? = null

    /** Normalised site key for a URL's host, or null if no usable host. */
    fun siteOf(url: String?): String? {
        val host = runCatching { Uri.parse(url ?: return null).host }.getOrNull() ?: return null
        if (host.isBlank()) return null
        return host.lowercase().removePrefix("www.").removePrefix("m.").removePrefix("mobile.")
    }

    private fun set(ctx: Context): MutableSet<String> =
        cache ?: synchronized(this) {
            // Copied because SharedPreferences forbids modifying the set getStringSet returns.
            cache ?: ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet("sites", emptySet())!!.toMutableSet().also { cache = it }
        }

    fun isSite(ctx: Context, url: String?): Boolean {
        val site = siteOf(url) ?: return false
        return site in set(ctx)
    }

    /**
     * Whether [url] should render in desktop mode: listed per-site OR global desktop is on.
     * Global is the fallback — "desktop everywhere" still works.
     */
    fun wants(ctx: Context, url: String?, global: Boolean): Boolean = global || isSite(ctx, url)

    /** Add/remove the site of [url]. Returns the new state (true = now desktop for this site). */
    fun toggle(ctx: Context, url: String?): Boolean {
        // A URL without a usable host changes nothing and reports false.
        val site = siteOf(url) ?: return false
        val s = set(ctx); val now = !s.contains(site)
        // Mutated under the same lock that guards the cache load.
        synchronized(this) { if (now) s.add(site) else s.remove(site) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet("sites", HashSet(s)).apply()
        return now
    }

    @Suppress("unused") // test hook: drop the in-memory cache so a fresh prefs are re-read
    internal fun resetForTest() { cache = null }

    /**
     * JS snippet that forces a desktop viewport so a phone UA gets the site's desktop layout
     * instead of its mobile/adaptive one. The layout width is derived from `screen.width`
     * (clamped to 1024..1280) and `initial-scale` is computed so the page starts fully zoomed
     * out (clamped to [0.25, 1]). Empty when [desktop] is false.
     */
    fun viewportJs(desktop: Boolean): String = if (desktop) """
        (function(){try{
        var W=Math.max(1024,Math.min(1280,(screen.width||400)*2.4))|0;var c='width='+W+', initial-scale=' + Math.max(0.25, Math.min(1, (screen.width||400)/W)).toFixed(3)+', minimum-scale=0.1, maximum-scale=5, user-scalable=yes';
        var m=document.querySelector('meta[name=viewport]');
        if(!m){m=document.createElement('meta');m.name='viewport';(document.head||document.documentElement).appendChild(m);}
        if(m.content!==c)m.content=c;window.__nxtDesktop=1;}catch(e){}})();""".trimIndent() else ""

    /**
     * True for a GET navigation (a missing method counts as GET) more than 8 s after the last
     * one; never for POST, since reloading a POST would re-submit the form.
     */
    fun shouldReload(method: String?, sinceLastMs: Long): Boolean =
        (method ?: "GET").equals("GET", ignoreCase = true) && sinceLastMs > 8_000L

    fun applyIfNeeded(wv: WebView, desktop: Boolean): Boolean {
        // Re-apply the identity only when the current UA's desktop state differs from the
        // target; returns whether anything was changed.
        if (WebIdentity.isDesktopUa(wv.settings.userAgentString) == desktop) return false
        WebIdentity.apply(wv, desktop)
        return true
    }
}
