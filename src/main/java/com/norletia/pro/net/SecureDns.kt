package com.norletia.pro.net

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Secure DNS for WebView page traffic. Hostname → IP via DNS-over-HTTPS, with the DoH provider's own
 * host bootstrapped from literal IPs. Results plug into OkHttp via `SecureDns.dns`.
 */
object SecureDns {

    /** Supported DoH providers + their literal-IP bootstrap (so the resolver works before any DNS). */
    enum class Mode(val label: String, val endpoint: String, val bootstrap: List<String>) {
        OFF("Off", "", emptyList()),
        CLOUDFLARE("Cloudflare (1.1.1.1)", "https://cloudflare-dns.com/dns-query", listOf("1.1.1.1", "1.0.0.1")),
        GOOGLE("Google (8.8.8.8)", "https://dns.google/resolve", listOf("8.8.8.8", "8.8.4.4")),
        QUAD9("Quad9 (9.9.9.9)", "https://dns.quad9.net:5053/dns-query", listOf("9.9.9.9", ""));

        val dohHost: String get() = endpoint.substringAfter("://").substringBefore('/').substringBefore(':')
    }

    /** Default mode: DoH through Cloudflare (1.1.1.1). Switchable at runtime via set(). */
    @Volatile var mode: Mode = Mode.CLOUDFLARE
        private set

    // Hosts known to be served via DoH; cleared when DNS is switched off.
    val dohHosts: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private class Cached(val ips: List<InetAddress>, val until: Long)
    private val cache = ConcurrentHashMap<String, Cached>()

    private val bootstrap = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            Mode.entries.firstOrNull { it.dohHost.equals(hostname, ignoreCase = true) && it != Mode.OFF }?.let { m ->
                return m.bootstrap.map { InetAddress.getByAddress(hostname, InetAddress.getByName(it).address) }
            }
            return Dns.SYSTEM.lookup(hostname)   // not a DoH provider host: normal resolution
        }
    }
    private val dohClient: OkHttpClient by lazy {
        OkHttpClient.Builder().dns(bootstrap).connectTimeout(4, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS).build()
    }

    val unsafeAllowed: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** OkHttp resolver used for page traffic: secure IPs when available, else normal resolution. */
    val dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            return resolve(hostname).ifEmpty { Dns.SYSTEM.lookup(hostname) }
        }
    }

    @Volatile
    private var httpCacheDir: File? = null

    /** App-wide OkHttp client for web-page fetches: secure DNS, redirects followed, optional HTTP cache. */
    val pageClient: OkHttpClient by lazy {
        OkHttpClient.Builder().dns(dns).followRedirects(true).followSslRedirects(true)
            .also { b -> httpCacheDir?.let { runCatching { b.cache(Cache(it, 48L * 1024 * 1024)) } } }
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    }

    fun load(ctx: Context) {
        httpCacheDir = File(ctx.cacheDir, "")
        mode = parseMode(ctx.getSharedPreferences("norletia_net", Context.MODE_PRIVATE).getString(KEY_MODE, null))
    }

    /** Switch DNS mode at runtime (persist + clear cache so the change takes effect immediately). */
    fun set(ctx: Context, newMode: Mode) {
        mode = newMode
        ctx.getSharedPreferences("norletia_net", Context.MODE_PRIVATE).edit().putString(KEY_MODE, newMode.name).apply()
        if (newMode == Mode.OFF) dohHosts.clear()
        cache.clear()
    }

    private const val KEY_MODE = ""

    /** Unknown/missing persisted value → CLOUDFLARE, the default. */
    fun parseMode(name: String?): Mode = Mode.entries.firstOrNull { it.name == name } ?: Mode.CLOUDFLARE

    fun queryUrl(dnsMode: Mode, host: String, type: Int = 1): String =
        "${dnsMode.endpoint}?name=${URLEncoder.encode(host.trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT), "UTF-8")}&type=$type"

    /** Parse a DoH JSON answer: A/AAAA IPs, min TTL (clamped 30s..1h); malformed → empty + !ok. */
    fun parseJson(body: String?): Answer {
        return try {
            val o = JSONObject(body ?: "")
            val status = o.optInt("Status", -1)
            val arr = o.optJSONArray("Answer")
            val ips = ArrayList<String>(); var ttl = Int.MAX_VALUE
            if (arr != null) for (i in 0 until arr.length()) {
                val a = arr.optJSONObject(i) ?: continue
                val type = a.optInt("type"); val data = a.optString("data").trim()
                if ((type == 1 && isIpv4(data)) || (type == 28 && data.contains(':'))) {
                    ips.add(data); ttl = minOf(ttl, a.optInt("TTL", 300))
                }
            }
            Answer(ips.distinct(), if (ttl == Int.MAX_VALUE) 0 else ttl.coerceIn(30, 3600), status == 0 && ips.isNotEmpty())
        } catch (e: Throwable) { Answer(emptyList(), 0, false) }
    }

    fun isIpv4(s: String) = Regex("").matches(s)

    /** Resolve with an injected fetcher: A first, then AAAA if A gave no answer; OFF or blank host → no IPs. */
    fun resolveWith(dnsMode: Mode, host: String, fetch: (String) -> String?): Answer {
        if (dnsMode == Mode.OFF || host.isBlank()) return Answer(emptyList(), 0, false)
        val a = parseJson(fetch(queryUrl(dnsMode, host, 1)))
        return if (a.ok) a else parseJson(fetch(queryUrl(dnsMode, host, 28)))
    }

    fun hostOf(url: String): String =
        url.substringAfter("://", "").substringBefore('/').substringBefore('?').substringBefore(':').lowercase(Locale.ROOT)

    /** Pure: active mode + GET + http(s) URL + known host. */
    fun shouldProxy(dnsMode: Mode, hosts: Set<String>, url: String, method: String?): Boolean {
        if (dnsMode == Mode.OFF || !(method ?: "GET").equals("GET", ignoreCase = true)) return false
        if (!url.startsWith("https://") && !url.startsWith("http://")) return false   // only http(s) URLs are proxied
        return hostOf(url) in hosts
    }

    /** Drop transport and cookie headers and join multi-valued ones. */
    fun forwardHeaders(h: Map<String, List<String>>): Map<String, String> =
        h.filterKeys { it.lowercase(Locale.ROOT) !in setOf("content-encoding", "content-length", "transfer-encoding", "connection", "set-cookie", "keep-alive") }
            .mapValues { (_, v) -> v.joinToString(", ") }

    fun mimeAndCharset(ct: String?): Pair<String, String?> {
        val mime = ct.orEmpty().substringBefore(';').trim().ifBlank { "application/octet-stream" }
        val cs = ct.orEmpty().substringAfter("charset=", "").substringBefore(';').trim().trim(*charArrayOf()).takeIf { it.isNotBlank() }
        return mime to cs
    }

    /** Fetch a WebView request through pageClient as a WebResourceResponse; null on any failure. */
    fun fetch(req: WebResourceRequest): WebResourceResponse? {
        return try {
            val url = req.url.toString()
            val rb = Request.Builder().url(url)
            req.requestHeaders?.forEach { (k, v) -> if (!k.equals("Accept-Encoding", true) && !k.equals("Cookie", true)) rb.header(k, v) }
            val cm = CookieManager.getInstance(); cm.getCookie(url)?.takeIf(String::isNotBlank)?.let { rb.header("Cookie", it) }
            val resp = pageClient.newCall(rb.build()).execute()
            resp.headers("Set-Cookie").forEach { s -> runCatching { cm.setCookie(resp.request.url.toString(), s) } }
            val (mime, charset) = mimeAndCharset(resp.header("Content-Type"))
            var code = resp.code
            if (code in 300..399) code = 200   // WebResourceResponse rejects 3xx status codes
            val phrase = resp.message.ifBlank { when (code) { in 200..299 -> ""; else -> "Error" } }
            WebResourceResponse(mime, charset, code, phrase, forwardHeaders(resp.headers.toMultimap()), resp.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0)))
        } catch (e: Throwable) { null }
    }

    private fun fetchDoh(url: String): String? =
        try { dohClient.newCall(Request.Builder().url(url).header("Accept", "application/dns-json").build()).execute().use { if (it.isSuccessful) it.body?.string() else null } } catch (e: Throwable) { null }

    fun resolve(host: String): List<InetAddress> {
        val h = host.lowercase(Locale.ROOT)
        cache[h]?.takeIf { it.until > System.currentTimeMillis() }?.let { return it.ips }
        val a = resolveWith(mode, h, ::fetchDoh)
        val out = a.ips.mapNotNull { runCatching { InetAddress.getByAddress(h, InetAddress.getByName(it).address) }.getOrNull() }
        if (out.isNotEmpty()) cache[h] = Cached(out, System.currentTimeMillis() + a.ttlSec * 1000L)
        return out
    }

    data class Answer(val ips: List<String>, val ttlSec: Int, val ok: Boolean)
}
