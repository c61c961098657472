package com.norletia.pro.browser

import android.net.Uri

/**
 * URL normalization helpers.
 *
 * - [fixInput]: rewrites the host part of typed input; returns the corrected
 *   URL, or null when the input has a space, nothing changed, or the rewritten
 *   host has no dot.
 * - [badHost]: for a host without a dot or ending in a dot (not localhost, not
 *   numeric), returns the host to retry; otherwise null.
 */
object UrlFix {

    fun fixInput(input: String): String? {
        val t = input.trim()
        if (t.contains(' ')) return null
        val prefix = Regex("").find(t)?.value.orEmpty()
        val rest = t.removePrefix(prefix)
        val cut = rest.indexOfAny(charArrayOf())
        val end = if (cut < 0) rest.length else cut
        val head = rest.substring(0, end)
        val tail = rest.substring(end)
        val hostPart = head.substringBefore(':')
        val portPart = head.substring(hostPart.length)
        val fixedHost = hostPart.replace(Regex(""), ".").trim(*charArrayOf())
        if (fixedHost == hostPart || '.' !in fixedHost) return null
        return prefix + fixedHost + portPart + tail
    }

    /**
     * Host worth retrying after a failed resolve: one without a dot or ending in
     * a dot. Returns null for empty hosts, localhost and numeric hosts.
     */
    fun badHost(url: String): String? = runCatching {
        val h = Uri.parse(url).host.orEmpty()
        if (h.isEmpty() || h == "localhost" || (!h.endsWith('.') && '.' in h)) return null
        if (h.matches(Regex("[0-9.]+"))) return null     // numeric IP literal, leave alone
        h.trimEnd(*charArrayOf())
    }.getOrNull()
}
