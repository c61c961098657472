/*
 * Recognises Google, Bing, DuckDuckGo and Yahoo result links that redirect through the engine, and
 * recovers their destination. host and path split URLs with string operations, and both unwrap and
 * isRedirector use them to match an engine host with its redirect path. unwrap then reads that
 * engine's parameter or Yahoo's /RU=.../ segment. It keeps the result only if it is an http or
 * https URL.
 */
package com.norletia.pro.browser

import java.net.URLDecoder
import java.util.Base64

object SerpLinks {

    private fun host(u: String): String =
        u.substringAfter("://", "").substringBefore('/').substringBefore('?').substringBefore('#').substringBefore(':').lowercase()

    private fun path(u: String): String =
        ("/" + u.substringAfter("://", "").substringAfter('/', "")).substringBefore('?').substringBefore('#')

    private fun isGoogle(h: String) = Regex("^(www\\.|m\\.)?google\\.[a-z.]{2,7}$").matches(h)
    private fun isBing(h: String) = h == "bing.com" || h == "www.bing.com" || h == "cn.bing.com"
    private fun isDdg(h: String) = h == "duckduckgo.com" || h == "html.duckduckgo.com" || h == "lite.duckduckgo.com"
    private fun isYahoo(h: String) = h == "r.search.yahoo.com" || h.endsWith(".r.search.yahoo.com")

    /**
     * Returns the first pair whose name matches exactly, URL-decoded. It returns null when the
     * name is absent or decoding fails. A bare name with no = yields an empty string.
     */
    fun param(url: String, name: String): String? {
        val query = url.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return null
        for (pair in query.split('&')) {
            if (pair.substringBefore('=') != name) continue
            return runCatching { URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8") }.getOrNull()
        }
        return null
    }

    private fun httpOnly(t: String?) = t?.trim()?.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }

    fun unwrap(url: String): String? {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        val h = host(url)
        val p = path(url)
        return when {
            isGoogle(h) && p == "/url" -> httpOnly(param(url, "q")) ?: httpOnly(param(url, "url"))
            isBing(h) && p == "/ck/a" -> param(url, "u")?.let { bingU(it) }
            isDdg(h) && p == "/l/" || isDdg(h) && p == "/l" -> httpOnly(param(url, "uddg"))
            isYahoo(h) -> {
                Regex("/RU=([^/]+)/").find(url)?.groupValues?.get(1)?.let {
                    httpOnly(runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull())
                }
            }
            else -> null
        }
    }

    /**
     * A value starting with a1 holds the destination as URL-safe Base64 without padding. Padding
     * is restored before decoding, and any decoding error gives null.
     */
    fun bingU(u: String): String? {
        if (!u.startsWith("a1")) return httpOnly(u)
        return runCatching {
            var b64 = u.substring(2).replace('-', '+').replace('_', '/')
            while (b64.length % 4 != 0) b64 += "="
            httpOnly(String(Base64.getDecoder().decode(b64), Charsets.UTF_8))
        }.getOrNull()
    }

    fun isRedirector(url: String): Boolean {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        val h = host(url)
        val p = path(url)
        return (isGoogle(h) && (p == "/goto" || p == "/url")) ||
            (isBing(h) && p == "/ck/a") ||
            (isDdg(h) && (p == "/l/" || p == "/l")) ||
            isYahoo(h)
    }

    fun refererFor(redirector: String) = "${redirector.substringBefore("://")}://${host(redirector)}/"
}
