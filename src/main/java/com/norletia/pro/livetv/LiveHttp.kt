package com.norletia.pro.livetv

/** How Live-TV sends HTTP: the User-Agent for a stream, the headers for its requests, and the
 *  MIME type of a stream URL. */
object LiveHttp {

    /** Fallback when neither the stream nor the caller supplies a User-Agent. */
    const val FALLBACK_UA =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/131.0.6778.135 Mobile Safari/537.36"

    /**
     * The UA to send for [s]: the stream's own UA if it has one, else [browserUa], else [FALLBACK_UA].
     */
    fun userAgent(s: LiveTv.Stream?, browserUa: String?): String =
        s?.userAgent?.takeIf { it.isNotBlank() }
            ?: browserUa?.takeIf { it.isNotBlank() }
            ?: FALLBACK_UA

    /** Accept-Language always; Referer and the matching Origin when the stream has an http(s) referrer. */
    fun headers(s: LiveTv.Stream?): Map<String, String> {
        val h = linkedMapOf("Accept-Language" to "en-US,en;q=0.9")
        // Matches both http and https referrers.
        s?.referrer?.takeIf { it.startsWith("http") }?.let { ref ->
            h["Referer"] = ref
            // A referrer that fails to parse still keeps Referer and only omits Origin.
            try {
                val u = java.net.URI(ref)
                // Only scheme and host go into Origin, so any port or path is dropped.
                if (!u.scheme.isNullOrBlank() && !u.host.isNullOrBlank()) h["Origin"] = "${u.scheme}://${u.host}"
            } catch (_: Throwable) {}
        }
        return h
    }

    /** The MIME type for [url]: taken from [kind] when it is known, else guessed from the URL.
     *  Returns null for progressive or unrecognised streams. */
    fun mime(url: String, kind: String?): String? {
        // Lowercasing makes every URL match below case-insensitive.
        val l = url.lowercase()
        return when {
            // An explicit kind wins over anything the URL suggests.
            kind == "hls" || kind == "master" -> "application/x-mpegURL"
            kind == "dash" -> "application/dash+xml"
            kind == "ts" -> "video/mp2t"
            kind == "progressive" -> null
            // These match anywhere in the URL, query included.
            l.contains(".m3u8") || ("m3u8" in l) || l.contains("mpegurl") || l.contains("/hls/") ->
                "application/x-mpegURL"
            l.contains(".mpd") -> "application/dash+xml"
            // The query is cut off first, so a .ts path followed by a query still matches.
            l.substringBefore('?').endsWith(".ts") -> "video/mp2t"
            else -> null
        }
    }
}
