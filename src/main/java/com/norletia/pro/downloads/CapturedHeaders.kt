package com.norletia.pro.downloads

/**
 * Captura de headers (Referer, Origin, User-Agent) de requisições de mídia, indexados por URL,
 * por host+path e por host.
 */
object CapturedHeaders {

    data class Cap(
        val url: String,
        val referer: String?,
        val origin: String?,
        val userAgent: String?,
        val at: Long,
    )

    private const val MAX = 400
    /**
     * Access order (third argument true) makes each read refresh an entry, so past MAX the least
     * recently used entry is dropped; since a read reorders the map, lookups also take the lock.
     */
    private val byUrl = object : LinkedHashMap<String, Cap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cap>?) = size > MAX
    }
    private val byPath = object : LinkedHashMap<String, Cap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cap>?) = size > MAX
    }
    private val byHost = object : LinkedHashMap<String, Cap>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cap>?) = size > 120
    }

    /** Fonte de tempo usada para o TTL das entradas; substituível. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }

    private val MEDIA_HINT = Regex(
        "\\.(m3u8|mpd|ts|m4s|m4a|m4v|mp4|aac|key|webm|mp3|vtt|fmp4|cmfv|cmfa)(\\?|$|#)|" +
            "/(hls|dash|manifest|playlist|master|segment|seg-|chunk|videoplayback|key)",
        RegexOption.IGNORE_CASE,
    )

    fun isMediaLike(url: String, accept: String?): Boolean =
        MEDIA_HINT.containsMatchIn(url.substringBefore('#')) ||
            (accept != null && (accept.startsWith("video/") || accept.startsWith("audio/") ||
                accept.contains("mpegurl")))

    fun hostOf(u: String): String =
        u.lowercase().substringAfter("://", "").substringBefore('/')
            .substringBefore('?').substringAfterLast('@').substringBefore(':')

    fun pathKey(u: String): String =
        u.substringBefore('#').substringBefore('?').lowercase()

    private fun header(h: Map<String, String>?, name: String): String? =
        h?.entries?.firstOrNull { it.key.equals(name, true) }?.value?.takeIf { it.isNotBlank() }

    /**
     * Grava os headers de uma requisição. Ignora o que não é http, o que não é mídia
     * (scripts/img/css) e o que não tem Referer nem Origin.
     */
    fun capture(url: String, headers: Map<String, String>?) {
        if (!url.startsWith("http")) return
        if (!isMediaLike(url, header(headers, "Accept"))) return
        val ref = header(headers, "Referer")
        val origin = header(headers, "Origin")
        if (ref == null && origin == null) return
        val c = Cap(url, ref, origin, header(headers, "User-Agent"), clock())
        synchronized(this) {
            byUrl[url] = c
            // The same Cap goes into all three maps, so a later capture on the same path or host
            // replaces the fallback for other URLs there.
            byPath[pathKey(url)] = c
            byHost[hostOf(url)] = c
        }
    }

    /** Busca em ordem: URL exata → host+path → mesmo host.
     *  Só devolve entradas com menos de 6h. */
    fun forUrl(url: String): Cap? = synchronized(this) {
        // 21_600_000 ms is 6 h; older entries are skipped but stay in the maps until evicted or
        // cleared.
        val now = clock()
        (byUrl[url] ?: byPath[pathKey(url)] ?: byHost[hostOf(url)])
            ?.takeIf { now - it.at < 21_600_000L }
    }

    /** URL capturada para o mesmo host+path, se houver e for outra. */
    fun fresherUrl(url: String): String? = synchronized(this) { byPath[pathKey(url)]?.url }
        ?.takeIf { it != url }

    /**
     * Referer para o webview: se [url] é same-origin com [frameUrl], usa [frameUrl] sem fragmento;
     * senão, a origem de [frameUrl] com `/`. Sem origem reconhecível, [frameUrl] como está.
     */
    fun browserReferer(frameUrl: String, url: String): String {
        val frameOrigin = RequestHeaders.originOf(frameUrl) ?: return frameUrl
        // When url has no origin it never matches, and the bare frame origin is sent.
        return if (RequestHeaders.originOf(url) == frameOrigin)
            frameUrl.substringBefore('#')
        else "$frameOrigin/"
    }

    fun clear() = synchronized(this) {
        byUrl.clear()
        byPath.clear()
        byHost.clear()
    }
}
