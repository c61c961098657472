/*
 * Decides whether content scripts apply to a URL using Chrome-style match patterns: matches
 * compares scheme, host and path separately, and hands the path to glob, which turns `*` into a
 * regex wildcard.
 */
package com.norletia.pro.extensions.store

object MatchPattern {
    fun looksLikePattern(s: String): Boolean =
        s == "<all_urls>" || s.contains("://")

    /** Chrome match-pattern test: scheme ("*" http/https only), host glob,
     *  and path glob (`*` = any run). */
    fun matches(pattern: String, url: String): Boolean {
        // This special pattern ignores host and path and checks only the URL scheme.
        if (pattern == "<all_urls>") {
            return url.startsWith("http://") || url.startsWith("https://") ||
                url.startsWith("file://")
        }
        val scheme = pattern.substringBefore("://", "")
        if (scheme.isEmpty()) return false
        val rest = pattern.substringAfter("://")
        val slash = rest.indexOf('/')
        val host = if (slash < 0) rest else rest.substring(0, slash)
        val path = if (slash < 0) "/" else rest.substring(slash)
        val uScheme = url.substringBefore("://", "").lowercase()
        if (uScheme.isEmpty()) return false
        when {
            // A `*` scheme accepts only http or https; any other scheme must equal the URL's
            // scheme, ignoring case.
            scheme == "*" -> if (uScheme != "http" && uScheme != "https") return false
            scheme.lowercase() != uScheme -> return false
        }
        val after = url.substringAfter("://")
        val uHost = after.substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfter('@').substringBefore(':').lowercase()
        val slashIdx = after.indexOf('/')
        val uPath = if (slashIdx < 0) "/" else after.substring(slashIdx)
            .ifEmpty { "/" }
        val hostOk = when {
            host == "*" -> true
            // `*.example.com` matches the bare domain and any subdomain, but not "badexample.com".
            host.startsWith("*.") -> {
                val base = host.substring(2).lowercase()
                uHost == base || uHost.endsWith(".$base")
            }
            else -> host.substringBefore(':').lowercase() == uHost
        }
        if (!hostOk) return false
        return glob(path, uPath)
    }

    /** Whole-string match of [s] against [p], where `*` matches any run and everything else is literal. */
    fun glob(p: String, s: String): Boolean {
        val rx = p.split('*').joinToString(".*") { Regex.escape(it) }
        return Regex(rx, RegexOption.DOT_MATCHES_ALL).matches(s)
    }

    fun applies(cs: ContentScript, url: String): Boolean {
        // A URL applies only if some include pattern matches and no exclude pattern does; an empty
        // include list never applies.
        if (cs.matches.none { matches(it, url) }) return false
        return cs.excludeMatches.none { matches(it, url) }
    }
}
