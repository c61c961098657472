package com.norletia.pro

/**
 * Host classification for YouTube, Google and Google ad traffic, used to
 * decide which requests and pages the Shield exempts.
 */
object PlayPolicy {

    const val ON = true

    // YouTube and related Google content/CDN domains.
    private val YT = listOf(
        "youtube.com", "youtu.be", "youtube-nocookie.com", "youtubekids.com",
        "googlevideo.com", "ytimg.com", "youtube.googleapis.com",
        "gstatic.com", "googleapis.com", "googleusercontent.com", "ggpht.com"
    )
    // Google ad and analytics hosts.
    private val GOOGLE_ADS = listOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "googletagservices.com", "googletagmanager.com", "imasdk.googleapis.com",
        "adservice.google.com", "pagead2.googlesyndication.com", "2mdn.net",
        "admob.com", "google-analytics.com"
    )

    private val GOOGLE_RX = Regex("(^|\\.)google\\.[a-z.]{2,8}$")

    /** Extract the host from an http(s) url without a per-call Uri allocation. */
    fun host(url: String?): String {
        if (url == null) return ""
        var s = url.indexOf("://")
        s = if (s < 0) 0 else s + 3
        var e = s
        while (e < url.length) { val c = url[e]; if (c == '/' || c == '?' || c == '#') break; e++ }
        var h = url.substring(s, e)
        // Drops any userinfo before the last '@'.
        h.lastIndexOf('@').let { if (it >= 0) h = h.substring(it + 1) }
        // Bracketed IPv6 literals are not cut at ':', since their colons are part of the address.
        if (!h.startsWith("[")) h.indexOf(':').let { if (it >= 0) h = h.substring(0, it) }
        // The trailing dot is removed so that "youtube.com." matches "youtube.com".
        return h.trim().lowercase().trimEnd('.')
    }

    /**
     * Suffix match on a dot boundary: "m.youtube.com" is under "youtube.com", but "notyoutube.com"
     * is not.
     */
    private fun under(h: String, d: String) =
        h == d || (h.length > d.length && h.endsWith(d) && h[h.length - d.length - 1] == '.')

    /**
     * An empty host, from a null or schemeless-empty url, never matches.
     */
    private fun ytHost(h: String): Boolean { if (h.isEmpty()) return false; for (d in YT) if (under(h, d)) return true; return false }

    /** True when [url]'s host is a YouTube/Google-video domain. */
    fun isYouTube(url: String?): Boolean = ytHost(host(url))

    /** True when [url]'s host is a Google ad or analytics host. */
    fun isGoogleAd(url: String?): Boolean {
        val h = host(url)
        if (h.isEmpty()) return false
        for (d in GOOGLE_ADS) if (under(h, d)) return true
        return false
    }

    /** True for google.<tld> hosts and their subdomains. */
    fun isGoogle(url: String?): Boolean = GOOGLE_RX.containsMatchIn(host(url))

    /** Last page URL checked and whether it was exempt. */
    @Volatile
    private var lastPage: Pair<String, Boolean>? = null

    /**
     * Single-entry cache. The volatile Pair swaps the url and its result together, so a reader
     * never sees one without the other. A null page is never cached.
     */
    private fun pageExempt(pageUrl: String?): Boolean {
        val c = lastPage; if (pageUrl != null && c != null && c.first == pageUrl) return c.second
        val ph = host(pageUrl)
        val r = ytHost(ph) || GOOGLE_RX.containsMatchIn(ph)
        if (pageUrl != null) lastPage = pageUrl to r
        return r
    }

    /**
     * True when the Shield should leave the request alone: the page is a
     * YouTube or Google page, or the request goes to a YouTube or Google ad host.
     */
    fun shieldExempt(requestUrl: String?, pageUrl: String?): Boolean {
        // The page check comes first, so every request made from an exempt page is exempt
        // regardless of its own host.
        if (pageExempt(pageUrl)) return true
        val rh = host(requestUrl)
        if (rh.isEmpty()) return false
        for (d in YT) if (under(rh, d)) return true
        for (d in GOOGLE_ADS) if (under(rh, d)) return true
        return false
    }

    /** True when the page is a YouTube page. */
    fun noBackgroundMedia(pageUrl: String?): Boolean = isYouTube(pageUrl)
    const val AI_API_REMOVED =
        "This feature is not available in NxT PrO."
}
