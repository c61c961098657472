package com.norletia.pro.browser

import android.webkit.CookieManager
import java.net.URI
import java.net.URISyntaxException

/**
 * Per-identity cookie swap using the app-wide android.webkit.CookieManager jar.
 *
 * WebView shares one cookie store, so two tabs logged into the same site with different
 * identities (e.g. work / personal) would otherwise collide. We record which origins each
 * identity visits, snapshot that identity's cookies on switch-out, expire them, and restore on
 * switch-in. Best-effort: non-http(s) URLs are skipped. The engine + bookkeeping take a [Jar],
 * so it is unit-testable with a map.
 */
object CookieSwap {
    /**
     * flush defaults to a no-op so a map-backed test jar only needs get and set.
     */
    interface Jar { fun get(url: String): String?; fun set(url: String, cookie: String); fun flush() {} }

    /** Default backend — Android's singleton CookieManager. */
    object AndroidJar : Jar {
        private val cm get() = CookieManager.getInstance()
        override fun get(url: String) = cm.getCookie(url)
        override fun set(url: String, cookie: String) { cm.setCookie(url, cookie) }
        override fun flush() { cm.flush() }
    }

    private val hosts = HashMap<String, LinkedHashSet<String>>()   // identity → origins
    /**
     * Each identity's snapshot is replaced wholesale on every switch-out and is not removed when
     * restored.
     */
    private val saved = HashMap<String, Map<String, List<String>>>() // identity → url→["k=v"]

    /** Remember that [key] visited [url]'s origin. */
    @Synchronized fun visit(key: String, url: String) {
        val origin = origin(url) ?: return
        hosts.getOrPut(key) { LinkedHashSet() }.add(origin)
    }

    /** Scheme://host/ for swappable URLs, else null. */
    fun origin(url: String): String? = runCatching {
        val u = URI(url)
        if (u.scheme == "http" || u.scheme == "https") {
            // java.net.URI leaves host null when the authority is not server-based, so such URLs
            // are skipped.
            if (u.host.isNullOrBlank()) null else "${u.scheme}://${u.host}/"
        } else null
    }.getOrNull()

    /** Splits a cookie header into its "name=value" pairs. */
    fun pairs(cookieHeader: String?): List<String> =
        (cookieHeader ?: "").split(';')
            .map { it.trim() }.filter { it.contains('=') && !it.startsWith('=') }

    /** Swap cookies: save and expire [out]'s visited-origin cookies, restore [into]'s saved ones. */
    @Synchronized @Throws(URISyntaxException::class)
    fun swap(out: String?, into: String?, jar: Jar) {
        if (out != null) {
            val snap = HashMap<String, List<String>>()
            for (origin in hosts[out] ?: emptySet()) {
                val current = pairs(jar.get(origin))
                // Origins with no cookies are left out of the snapshot, so switch-in never writes
                // to them.
                if (current.isEmpty()) continue
                snap[origin] = current
                // Only the name is needed to expire a cookie, and the value is ignored.
                for (p in current) expire(jar, origin, p.substringBefore('='))
            }
            saved[out] = snap
        }
        if (into != null) {
            for ((origin, cookies) in saved[into].orEmpty()) {
                // The header carries only name=value, so restored cookies lose their original
                // Domain, expiry and Secure flags and come back host-only session cookies.
                for (p in cookies) jar.set(origin, "$p; Path=/")
            }
        }
        // Flushed once, after all expiries and restores.
        jar.flush()
    }

    @Throws(URISyntaxException::class)
    private fun expire(jar: Jar, origin: String, name: String) {
        jar.set(origin, "$name=; Max-Age=0; Path=/")
        // also try progressively-shorter domain scopes (best-effort).
        val host = URI(origin).host!!
        val parts = host.split('.')
        // For host a.b.example.com this tries .a.b.example.com, .b.example.com and .example.com,
        // and stops before the bare last label.
        for (i in 0 until parts.size - 1) {
            jar.set(origin, "$name=; Max-Age=0; Path=/; Domain=." + parts.drop(i).joinToString("."))
        }
    }

    /**
     * Forgets both the visit record and the snapshot, so the identity's cookies can no longer be
     * restored.
     */
    @Synchronized fun drop(key: String) { saved.remove(key); hosts.remove(key) }
    @Synchronized fun clear() { saved.clear(); hosts.clear() }
}
