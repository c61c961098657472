package com.norletia.pro.downloads

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URI

/**
 * Builds stream-request headers from three sources:
 *
 *  1. the caller's headers (User-Agent / Referer), plus Accept / Range
 *  2. CapturedHeaders — the per-host User-Agent / Referer / Origin the
 *     WebView actually used, with our own browser UA as the fallback floor
 *  3. cookies
 *
 * WebView-captured values take precedence; the caller's values fill only
 * blanks (see [CapturedHeaders]).
 */
object RequestHeaders {

    /**
     * Our own coherent browser identity — the floor used when the WebView
     * hasn't reported a UA.
     */
    const val FALLBACK_UA =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/131.0.6778.135 Mobile Safari/537.36"

    /** WebView user agent, preferred over [FALLBACK_UA] when set. */
    @Volatile var webViewUserAgent: String? = null

    /** Live Cookie header for a URL; defaults to the WebView CookieManager. */
    @Volatile var cookieLookup: (String) -> String? = { url ->
        try { CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() } }
        catch (_: Throwable) { null }
    }

    /**
     * YouTube client axis a stream is pinned to (`?c=VISIONOS`,
     * `?c=ANDROID`, …). Such streams skip the captured browser headers.
     */
    private val PINNED = Regex("[?&]c=(VISIONOS|ANDROID|IOS|ANDROID_VR)(&|$)")

    fun originOf(url: String?): String? = try {
        if (url.isNullOrBlank()) null else {
            val u = URI(url)
            if (u.scheme.isNullOrBlank() || u.host.isNullOrBlank()) null
            else "${u.scheme}://${u.host}" +
                if (u.port > 0 && u.port != 80 && u.port != 443) ":${u.port}" else ""
        }
    } catch (_: Exception) { null }

    /** gv stream pinned to its own client identity? */
    fun clientPinned(url: String): Boolean =
        CapturedHeaders.hostOf(url).endsWith("googlevideo.com") &&
            PINNED.containsMatchIn(url)

    /**
     * @param url        target media URL
     * @param referer    page referer
     * @param userAgent  the player/worker's UA
     * @param rangeFrom  start byte for a Range header (0 = no Range)
     * @param media      include media-fetcher headers (Accept-Encoding,
     *                   Sec-Fetch-*) — true for download/proxy/transcode,
     *                   false for lightweight probes
     * @param rangeTo    end byte for a Range header (-1 = open-ended)
     */
    fun build(
        url: String,
        referer: String?,
        userAgent: String?,
        rangeFrom: Long = 0L,
        media: Boolean = true,
        rangeTo: Long = -1L
    ): LinkedHashMap<String, String> {
        val h = LinkedHashMap<String, String>()
        val pinned = clientPinned(url)
        // Pinned googlevideo streams never get captured browser headers. A failing lookup counts
        // as nothing captured.
        val cap = if (pinned) null else runCatching { CapturedHeaders.forUrl(url) }.getOrNull()

        h["User-Agent"] = cap?.userAgent
            ?: userAgent?.takeIf { it.isNotBlank() }
            ?: webViewUserAgent?.takeIf { it.isNotBlank() }
            ?: FALLBACK_UA

        // A missing or non-http referer makes the target URL its own referer.
        val resolvedReferer = cap?.referer
            ?: if (referer != null && referer.startsWith("http")) CapturedHeaders.browserReferer(referer, url) else url
        h["Referer"] = resolvedReferer

        // Origin — captured wins; else derive from the resolved referer.
        val origin = cap?.origin
            ?: originOf(resolvedReferer)?.takeIf { it != originOf(url) }
        // Origin is sent only when the referer's origin differs from the target's. Same-origin
        // requests omit it.
        origin?.let { h["Origin"] = it }

        h["Accept"] = "*/*"
        h["Accept-Language"] = "en-US,en;q=0.9"
        if (media) {
            // identity asks for no content coding, so Range offsets and lengths count the bytes
            // actually stored.
            h["Accept-Encoding"] = "identity"
            // Sec-Fetch-Site mirrors whether the referer shares the target's origin.
            h["Sec-Fetch-Dest"] = "video"
            h["Sec-Fetch-Mode"] = "no-cors"
            h["Sec-Fetch-Site"] =
                if (originOf(url) == originOf(resolvedReferer)) "same-origin" else "cross-site"
        }
        cookieLookup(url)?.takeIf { it.isNotBlank() }?.let { h["Cookie"] = it }

        when {
            // A closed range needs rangeTo at or past rangeFrom: 100..199 gives "bytes=100-199"
            // (100 bytes). An inverted pair falls back to an open-ended range, or to no Range when
            // rangeFrom is 0.
            rangeTo >= 0 && rangeTo >= rangeFrom -> h["Range"] = "bytes=$rangeFrom-$rangeTo"
            rangeFrom > 0 -> h["Range"] = "bytes=$rangeFrom-"
        }
        return h
    }

    /**
     * Apply a header map onto a connection through [DlNames.headerName] /
     * [DlNames.headerValue]; entries they reject are skipped, and a header
     * the connection refuses doesn't abort the rest.
     */
    fun apply(c: HttpURLConnection, headers: Map<String, String>) {
        for ((k, v) in headers) {
            val name = DlNames.headerName(k) ?: continue
            val value = DlNames.headerValue(v, name == "Referer" || name == "Origin")
                ?: continue
            // setRequestProperty throws once the connection is connected. Swallowing it lets the
            // remaining headers still be applied.
            try { c.setRequestProperty(name, value) } catch (_: Throwable) {}
        }
    }
}
